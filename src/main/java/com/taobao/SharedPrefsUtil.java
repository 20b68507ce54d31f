/*
 * Wraps Android SharedPreferences in static one-line reads and writes. category names the
 * preferences file, which is opened in private mode, and key names the entry inside it. Each write
 * opens an editor, stores a single value and calls apply, so the value in memory changes at once
 * and the disk write happens in the background. Each read returns the caller's default when the
 * key is absent.
 */
package com.taobao;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class SharedPrefsUtil {
    public static void putValue(Context context, String category, String key, int value) {
        // Writing the same key again replaces its old value, even if that value had a different
        // type.
        SharedPreferences.Editor editor = context.getSharedPreferences(category, Context.MODE_PRIVATE).edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static void putValue(Context context, String category, String key, boolean value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(category, Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static void putValue(Context context, String category, String key, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(category, Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * This method has its own name because a call with an int literal resolves to the int putValue
     * overload, so long values need a separate method.
     */
    public static void putLongValue(Context context, String category, String key, long value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(category, Context.MODE_PRIVATE).edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public static void putValue(Context context, String category, String key, Set<String> set) {
        SharedPreferences.Editor editor = context.getSharedPreferences(category, Context.MODE_PRIVATE).edit();
        editor.putStringSet(key, set);
        editor.apply();

    }

    public static int getValue(Context context, String category, String key, int defValue) {
        SharedPreferences settings = context.getSharedPreferences(category, Context.MODE_PRIVATE);
        // Reading a key that was stored with a different type throws ClassCastException rather
        // than returning the default.
        return settings.getInt(key, defValue);
    }

    public static boolean getValue(Context context, String category, String key, boolean defValue) {
        SharedPreferences settings = context.getSharedPreferences(category, Context.MODE_PRIVATE);
        return settings.getBoolean(key, defValue);
    }

    public static String getValue(Context context, String category, String key, String defValue) {
        SharedPreferences settings = context.getSharedPreferences(category, Context.MODE_PRIVATE);
        return settings.getString(key, defValue);
    }

    public static long getLongValue(Context context, String category, String key, long defValue) {
        SharedPreferences settings = context.getSharedPreferences(category, Context.MODE_PRIVATE);
        return settings.getLong(key, defValue);
    }

    public static Set<String> getValue(Context context, String category, String key) {
        SharedPreferences settings = context.getSharedPreferences(category, Context.MODE_PRIVATE);
        // Falls back to a new empty set, so a missing key yields an empty set rather than null.
        return settings.getStringSet(key, new HashSet<String>());
    }
}
