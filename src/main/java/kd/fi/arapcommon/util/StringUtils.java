/*
 * Treats null and whitespace-only strings as empty, so "  " is empty.
 */
package kd.fi.arapcommon.util;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }
}
