package com.cymelin.cymelin_plugin.webview.utils;

import android.net.Uri;

/**
 * Url helpers.
 */
public class UtilUrl {

    /**
     * The decoded value of the url's query parameter, or null when the url has no such parameter
     * (or is not a hierarchical url).
     */
    public static String getParamVal(String url, String key) {
        if (url == null || key == null) {
            return null;
        }
        // Non-hierarchical urls such as mailto:a make getQueryParameter throw, which answers null.
        try {
            return Uri.parse(url).getQueryParameter(key);
        } catch (Exception e) {
            return null;
        }
    }
}
