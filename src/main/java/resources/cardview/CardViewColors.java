/*
 * Fixed integer identifiers for the card view colours: the dark and light backgrounds and the
 * shadow start and end colours.
 */
package resources.cardview;

public final class CardViewColors {

    public static final int cardview_dark_background        = 2131034159;
    public static final int cardview_light_background       = 2131034160;
    public static final int cardview_shadow_end_color       = 2131034161;
    public static final int cardview_shadow_start_color     = 2131034162;

}
