package com.cymelin.cymelin_plugin.webview.mpa.androidpermission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.cymelin.cymelin_plugin.webview.utils.Callback;

import java.util.HashMap;
import java.util.Map;

/**
 * Runtime permission requests with a callback. Each request gets its own request code; the
 * activity forwards onRequestPermissionsResult here (BaseActivity and MainActivity do), which
 * answers the waiting callback with whether every permission was granted.
 */
public class MPAPermissionMgr {

    // Request codes must fit in 16 bits for FragmentActivity; this range leaves the screens' own
    // codes (e.g. HPWebViewController's 1000) alone.
    private static final int FIRST_CODE = 0x4000;
    private static final int LAST_CODE = 0x7fff;

    /**
     * Every access holds this map's lock, since requests may come from non-main threads.
     */
    private static final Map<Integer, Callback<Boolean>> pending = new HashMap<>();
    private static int nextCode = FIRST_CODE;

    public static void requestPermission(final Activity activity, final String[] permissions, Callback<Boolean> callback) {
        if (activity == null || permissions == null) {
            answer(callback, false);
            return;
        }
        // Already granted: answered at once, with no request and no pending entry.
        if (allGranted(activity, permissions)) {
            answer(callback, true);
            return;
        }
        final int code;
        synchronized (pending) {
            code = nextCode;
            // Codes cycle through 0x4000..0x7fff, 16384 of them; after 0x7fff comes 0x4000 again.
            nextCode = nextCode >= LAST_CODE ? FIRST_CODE : nextCode + 1;
            // Stored before the request is made, so the result finds its callback.
            pending.put(code, callback);
        }
        Runnable request = new Runnable() {
            @Override
            public void run() {
                ActivityCompat.requestPermissions(activity, permissions, code);
            }
        };
        // The WebView's request thread may ask too; the request itself belongs on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            request.run();
        } else {
            new Handler(Looper.getMainLooper()).post(request);
        }
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Callback<Boolean> callback;
        synchronized (pending) {
            // remove, not get: a code answers its callback once, and a second result for it is
            // ignored.
            callback = pending.remove(requestCode);
        }
        if (callback == null) {
            return; // not one of ours
        }
        // An interrupted request comes back with empty arrays: that counts as refused.
        boolean granted = grantResults != null && grantResults.length > 0;
        if (grantResults != null) {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                }
            }
        }
        answer(callback, granted);
    }

    private static boolean allGranted(Activity activity, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private static void answer(Callback<Boolean> callback, boolean granted) {
        // With a null callback the request is still made and its outcome is dropped.
        if (callback != null) {
            callback.call(granted);
        }
    }
}
