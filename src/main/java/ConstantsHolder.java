/**
 * Holds two public static, non-final values that any class can read or reassign.
 */
public class ConstantsHolder {
    public static int codeValue = 11045;
    public static String defaultText = "";

}
