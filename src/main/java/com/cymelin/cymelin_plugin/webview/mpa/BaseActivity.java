/*
 * Turns Android lifecycle callbacks into abstract hooks (create, resume, pause, stop, destroy),
 * plus optional ones for activity results and keys. When Constant.isTryCatch is set, each hook
 * runs in a try block whose exceptions go to Util.reportError instead of crashing; otherwise they
 * propagate. Around the hooks it styles the status bar, tracks whether the activity is paused,
 * reports page appear and disappear to UT analytics once AnalyticsMgr is initialized, and forwards
 * permission results to MPAPermissionMgr. Subclasses implement the hooks rather than overriding
 * the on* methods, which keeps this wrapping and bookkeeping in place.
 */
package com.cymelin.cymelin_plugin.webview.mpa;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.analytics.AnalyticsMgr;
import com.cymelin.cymelin_plugin.webview.mpa.androidpermission.MPAPermissionMgr;
import com.cymelin.cymelin_plugin.webview.utils.Constant;
import com.cymelin.cymelin_plugin.webview.utils.Util;
import com.cymelin.cymelin_plugin.webview.utils.UtilLog;
import com.ut.mini.UTAnalytics;

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Set true in onPause and false in onResume, so subclasses can ask through isOnPause whether
     * the activity is currently in the background.
     */
    private boolean onPause = false;

    protected boolean isOnPause() {
        return onPause;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Status bar styling needs API 21; on lower levels the window is left as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // 设置状态栏字体黑色
            View decorView = window.getDecorView();
            // Laying out under the status bar with the light-status-bar flag makes the icons dark
            // against the white color set below.
            decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // 设置状态栏底色白色
            window.setStatusBarColor(Color.WHITE);
        }

        if (Constant.isTryCatch) {
            try {
                create(savedInstanceState);

                UtilLog.debugLog(getClass(), "onCreate()");
            } catch (Exception e) {
                Util.reportError(e);
            }
        } else {
            create(savedInstanceState);

            UtilLog.debugLog(getClass(), "create()");
        }
    }

    @Override
    protected void onResume () {
        super.onResume();

        // Cleared before resume() runs, so the hook already sees the activity as active.
        onPause = false;

        if (AnalyticsMgr.isInit) {
            // The page is named by the concrete subclass, so each screen is tracked separately.
            UTAnalytics.getInstance().getDefaultTracker().pageAppear(this, getClass().getName());
        }

        if (Constant.isTryCatch) {
            try {
                resume();

                UtilLog.debugLog(getClass(), "resume()");
            } catch (Exception e) {
                Util.reportError(e);
            }
        } else {
            resume();

            UtilLog.debugLog(getClass(), "resume()");
        }
    }

    @Override
    protected void onPause () {
        super.onPause();

        // Set before pause() runs, so the hook already sees the paused state.
        onPause = true;

        // The page that appeared on resume leaves on pause.
        if (AnalyticsMgr.isInit) {
            UTAnalytics.getInstance().getDefaultTracker().pageDisAppear(this);
        }

        if (Constant.isTryCatch) {
            try {
                pause();

                UtilLog.debugLog(getClass(), "pause()");
            } catch (Exception e) {
                Util.reportError(e);
            }
        } else {
            pause();

            UtilLog.debugLog(getClass(), "pause()");
        }
    }

    @Override
    protected void onStop () {
        super.onStop();

        if (Constant.isTryCatch) {
            try {
                stop();
            } catch (Exception e) {
                Util.reportError(e);
            }
        } else {
            stop();
        }
    }

    @Override
    protected void onDestroy() {
        // The subclass cleanup runs before super.onDestroy, while the activity is still fully in
        // place.
        if (Constant.isTryCatch) {
            try {
                destroy();

                UtilLog.debugLog(getClass(), "destroy()");
            } catch (Exception e) {
                Util.reportError(e);
            }
        } else {
            destroy();

            UtilLog.debugLog(getClass(), "destroy()");
        }

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (Constant.isTryCatch) {
            try {
                activityResult(requestCode, resultCode, data);
            } catch (Exception e) {
                Util.reportError(e);
            }
        } else {
            activityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A back press goes first to keyBack; returning true consumes it, and keyDown is never
        // called.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (keyBack()) {
                    return true;
                }
            }
        }

        if (Constant.isTryCatch) {
            try {
                // If keyDown throws under isTryCatch, the error is reported and the event falls
                // through to the default handling.
                if (keyDown(keyCode, event)) {
                    return true;
                }
            } catch (Exception e) {
                Util.reportError(e);
            }
        } else {
            if (keyDown(keyCode, event)) {
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onLowMemory () {
        try {
            // Requests a garbage collection before the framework's own low-memory handling.
            System.gc();
        } catch (Exception e) {
            Util.reportError(e);
        }
        super.onLowMemory();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The framework handles the result first, then MPAPermissionMgr receives the same code and
        // arrays.
        MPAPermissionMgr.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    protected abstract void create (Bundle savedInstanceState);
    protected abstract void resume ();
    protected abstract void pause ();
    protected abstract void stop ();
    public abstract void destroy ();
    /**
     * Optional hooks with no-op defaults; keyBack and keyDown return false, so unhandled keys
     * reach super.onKeyDown.
     */
    protected void activityResult(int requestCode, int resultCode, Intent data) {}
    protected boolean keyBack () {
        return false;
    }
    protected boolean keyDown (int keyCode, KeyEvent event) {
        return false;
    }
}
