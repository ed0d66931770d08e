/*
 * Fixed integer identifiers for card view attributes: the card style, background colour, corner
 * radius, elevation, maximum elevation, corner-overlap and compat-padding flags, and content
 * padding. Code refers to them by name, and none of them change.
 */
package resources.cardview;

public final class CardViewAttrs {

    public static final int cardViewStyle           = 2130903169;

    public static final int cardBackgroundColor = 2130903162;
    public static final int cardCornerRadius = 2130903163;
    public static final int cardElevation = 2130903164;
    public static final int cardMaxElevation = 2130903166;
    public static final int cardPreventCornerOverlap = 2130903167;
    public static final int cardUseCompatPadding = 2130903168;

    /**
     * contentPadding and each of its per-side variants has its own separate identifier.
     */
    public static final int contentPadding = 2130903259;

    public static final int contentPaddingBottom = 2130903260;

    public static final int contentPaddingLeft = 2130903262;

    public static final int contentPaddingRight = 2130903263;

    public static final int contentPaddingTop = 2130903265;

}
