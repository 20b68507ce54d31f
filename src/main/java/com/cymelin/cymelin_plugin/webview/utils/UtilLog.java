/*
 * Debug-level wrappers over Log.d; a null message prints as "null", and a null class logs under
 * the tag "UtilLog".
 */
package com.cymelin.cymelin_plugin.webview.utils;

import android.util.Log;

/**
 * Debug logging for the H5 containers.
 */
public class UtilLog {

    public static void debugLog(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void debugLog(Class<?> clz, String msg) {
        debugLog(clz == null ? "UtilLog" : clz.getSimpleName(), msg);
    }
}
