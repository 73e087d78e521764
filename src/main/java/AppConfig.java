/**
 * Holds a mutable numeric limit and string prefix as public statics, shared by all code that reads
 * or reassigns them.
 */
public class AppConfig
{

    public static int limit = 11045;
    public static String prefix = "";
    
}
