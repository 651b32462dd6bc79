/*
 * Stand-in for the platform's resource manager. The stand-in has no translations, so a text is
 * returned as given, formatted with its arguments when there are any.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resId, String project, Object... args) {
        return args.length == 0 ? text : String.format(text, args);
    }
}
