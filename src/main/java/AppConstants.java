/**
 * Holds two public static fields, a numeric limit and a label; neither is final, so any code can
 * reassign them.
 */
public class AppConstants {

    public static int limit = 11045;

    public static String defaultLabel = "";
}
