package app.util;

import java.nio.charset.StandardCharsets;

public class StringUtils {

    /** null or "". */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** null gives "". */
    public static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    /** the UTF-8 bytes of the string. */
    public static byte[] getBytes(String s) {
        // Throws NullPointerException on null, unlike the other two helpers.
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
