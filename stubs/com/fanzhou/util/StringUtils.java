// Stand-in for the outside com.fanzhou utility library: only the member this project calls.
package com.fanzhou.util;

public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
