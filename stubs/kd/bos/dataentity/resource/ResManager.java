// Stand-in for the business platform (not the platform's code): gives the text as written; with
// arguments it fills both {0} and %s placeholders.
package kd.bos.dataentity.resource;

import java.util.IllegalFormatException;

public class ResManager {
    public static String loadKDString(String text, String key, String project) {
        return text;
    }

    public static String loadKDString(String text, String key, String project, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        String result = text;
        for (int i = 0; i < args.length; i++) {
            result = result.replace("{" + i + "}", String.valueOf(args[i]));
        }
        if (result.contains("%")) {
            try {
                result = String.format(result, args);
            } catch (IllegalFormatException e) {
                // no %-placeholders to fill
            }
        }
        return result;
    }
}
