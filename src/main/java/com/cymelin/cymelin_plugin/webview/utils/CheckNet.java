package com.cymelin.cymelin_plugin.webview.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state check for the no-network mask.
 */
public class CheckNet {

    /**
     * True when there is an active network and it is connected.
     */
    public static boolean netAvailable(Context context) {
        if (context == null) {
            return false;
        }
        // No connectivity service counts as offline.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // A network that is still connecting counts as unavailable.
        return info != null && info.isConnected();
    }
}
