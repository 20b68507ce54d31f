package com.cymelin.cymelin_plugin.webview.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Short toasts that may be asked for from any thread (WXShare calls in from OkHttp's threads).
 */
public class UtilToast {

    /**
     * A null context shows nothing. Toasts need a looper thread, so other threads post to the main
     * looper, and the runnable keeps context until it runs.
     */
    public static void showToast(final Context context, final String msg) {
        if (context == null) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
