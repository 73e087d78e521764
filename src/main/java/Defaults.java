/**
 * Holds two public static defaults, a limit and text, which any code can reassign because neither
 * is final.
 */
public class Defaults {
    public static int defaultLimit = 11045;
    public static String defaultText = "";
}
