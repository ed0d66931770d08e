/*
 * Fixed integer identifiers for font attributes: alpha, font, font style, weight and variation
 * settings, collection index, and the font provider's authority, package, query, certificates,
 * fetch strategy and timeout.
 */
package resources.font;

public final class FontAttrs {

    public static final int alpha = 2130903083;

    public static final int font = 2130903402;

    /**
     * The six fontProvider identifiers together describe which provider to fetch a font from and
     * how to do it.
     */
    public static final int fontProviderAuthority = 2130903404;

    public static final int fontProviderCerts = 2130903405;

    public static final int fontProviderFetchStrategy = 2130903406;

    public static final int fontProviderFetchTimeout = 2130903407;

    public static final int fontProviderPackage = 2130903408;

    public static final int fontProviderQuery = 2130903409;

    public static final int fontStyle = 2130903410;

    public static final int fontVariationSettings = 2130903411;

    public static final int fontWeight = 2130903412;

    public static final int ttcIndex = 2130903901;

}
