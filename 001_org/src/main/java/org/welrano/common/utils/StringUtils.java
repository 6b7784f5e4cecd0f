package org.welrano.common.utils;

public class StringUtils {

    private StringUtils() {
    }

    /**
     * True when the string holds something other than white space.
     */
    public static boolean isNotBlank(String str) {
        // trim drops every char up to U+0020, so "\t\n " is blank. A null string is blank too.
        return str != null && str.trim().length() > 0;
    }
}
