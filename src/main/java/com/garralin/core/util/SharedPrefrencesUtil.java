/*
 * Stores and reads one value at a time in a named private preferences file, picking the typed put
 * or get from the runtime class of the value or of the default, so a value must be read back with
 * a default of the type it was saved as.
 */
package com.garralin.core.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Preferences by file name; a value is read back as the type of the default given.
 */
public class SharedPrefrencesUtil {

    public static void saveData(Context context, String spName, String key, Object value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(spName, Context.MODE_PRIVATE).edit();
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            // Any other type, such as a Double 2.5, is saved as its text "2.5"; null is saved as a
            // null string.
            editor.putString(key, value == null ? null : value.toString());
        }
        // apply returns at once and writes to disk later.
        editor.apply();
    }

    public static Object getData(Context context, String spName, String key, Object defValue) {
        SharedPreferences sp = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
        if (defValue instanceof Integer) {
            return sp.getInt(key, (Integer) defValue);
        } else if (defValue instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defValue);
        } else if (defValue instanceof Long) {
            return sp.getLong(key, (Long) defValue);
        } else if (defValue instanceof Float) {
            return sp.getFloat(key, (Float) defValue);
        }
        return sp.getString(key, (String) defValue);
    }
}
