/*
 * Thin static getters and setters over SharedPreferences. The overloads without a file name use
 * the default preferences, and the overloads with one use a private named file. Every save uses
 * commit, which writes synchronously, so a later read sees the value at once.
 */
package com.qualcomm.logkit.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Values on the default shared preferences, which the preference screens write, or on a named
 * preference file.
 */
public class UtilsSharedPreferences {

    private static SharedPreferences getDefault(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getStringValueSaved(Context context, String key, String defValue) {
        return getDefault(context).getString(key, defValue);
    }

    public static int getIntValueSaved(Context context, String key, int defValue) {
        return getDefault(context).getInt(key, defValue);
    }

    public static boolean getBooleanValueSaved(Context context, String key, boolean defValue) {
        return getDefault(context).getBoolean(key, defValue);
    }

    public static void saveStringValue(Context context, String key, String value) {
        getDefault(context).edit().putString(key, value).commit();
    }

    public static void saveIntValue(Context context, String key, int value) {
        getDefault(context).edit().putInt(key, value).commit();
    }

    public static void saveBooleanValue(Context context, String key, boolean value) {
        getDefault(context).edit().putBoolean(key, value).commit();
    }

    /**
     * In the four-argument forms the file name comes before the key. A call with only a key and a
     * default value reaches the default-file form instead.
     */
    public static String getStringValueSaved(Context context, String file, String key, String defValue) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, defValue);
    }

    public static void saveStringValue(Context context, String file, String key, String value) {
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }
}
