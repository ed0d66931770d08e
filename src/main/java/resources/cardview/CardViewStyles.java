/*
 * Fixed integer identifiers for the card view styles: the base style, the default style, and its
 * dark and light variants.
 */
package resources.cardview;

public final class CardViewStyles {

    public static final int Base_CardView           = 2131689485;
    public static final int CardView                = 2131689698;
    public static final int CardView_Dark           = 2131689699;
    public static final int CardView_Light          = 2131689700;

}
