/*
 * Fixed integer identifiers for card view dimensions: compat shadow inset, default elevation and
 * default corner radius.
 */
package resources.cardview;

public final class CardViewDimens {

    public static final int cardview_compat_inset_shadow    = 2131099732;

    public static final int cardview_default_elevation = 2131099733;

    public static final int cardview_default_radius = 2131099734;

}
