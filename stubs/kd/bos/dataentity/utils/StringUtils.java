// Stand-in for the business platform (not the platform's code).
package kd.bos.dataentity.utils;

import java.util.Arrays;
import java.util.stream.Collectors;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static String join(Object[] arr, String separator) {
        return Arrays.stream(arr).map(String::valueOf).collect(Collectors.joining(separator));
    }
}
