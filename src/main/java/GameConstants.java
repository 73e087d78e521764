/**
 * Holds a build number and a tag string as shared static values.
 */
public class GameConstants
{
	public static int buildId = 11045;
	public static String tag = "";

}
