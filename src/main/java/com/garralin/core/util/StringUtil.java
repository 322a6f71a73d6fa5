/*
 * Parses trimmed text as an int, long or double, and returns the given default when the text is
 * null, malformed or out of range.
 */
package com.garralin.core.util;

public class StringUtil {
    public static int getInt(String value, int defValue) {
        try {
            // For example, " 42 " gives 42, while "4.5" or "3000000000" gives defValue.
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return defValue;
        }
    }

    public static long getLong(String value, long defValue) {
        try {
            return Long.parseLong(value.trim());
        } catch (Exception e) {
            return defValue;
        }
    }

    public static double getDouble(String value, double defValue) {
        try {
            return Double.parseDouble(value.trim());
        } catch (Exception e) {
            return defValue;
        }
    }
}
