/*
 * String helpers for repository paths: trimming slashes, adding a trailing one, and escaping
 * characters that an XML name cannot hold.
 */
package com.ibm.websphere.personalization.util;

/**
 * Helpers for repository paths.
 */
public class PathUtil {

    public static String trimSlashes(String path) {
        int start = 0;
        int end = path.length();
        while ((start < end) && (path.charAt(start) == '/')) {
            start++;
        }
        // The end stops at start, so a path made only of slashes such as "///" gives an empty
        // string, and "//a/b//" gives "a/b".
        while ((end > start) && (path.charAt(end - 1) == '/')) {
            end--;
        }
        return path.substring(start, end);
    }

    public static String ensureTrailingSlash(String path) {
        return path.endsWith("/") ? path : path + "/";
    }

    /**
     * Writes each character that cannot stand in an XML name as _xHHHH_ (a space as _x0020_).
     */
    public static String xmlEncodePath(String path) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            // Digits, dots and hyphens pass only after the first character, so "1 a" becomes
            // "_x0031__x0020_a". A slash is escaped too, as _x002F_.
            if (Character.isLetter(c) || (c == '_')
                    || ((i > 0) && (Character.isDigit(c) || (c == '.') || (c == '-')))) {
                sb.append(c);
            }
            else {
                String hex = Integer.toHexString(c).toUpperCase();
                // A char has at most four hex digits, so the padding substring index is never
                // negative.
                sb.append("_x").append("0000".substring(hex.length())).append(hex).append('_');
            }
        }
        return sb.toString();
    }
}
