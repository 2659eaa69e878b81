package com.elnoren.reader.util;

public class StringUtil {

    public static boolean isEmpty(String s) {
        // Null counts as empty; whitespace does not.
        return s == null || s.length() == 0;
    }

    /**
     * True when both are null or equal.
     */
    public static boolean isEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
