package com.cymelin.accs_agoo_plugin;

import android.app.Application;
import android.text.TextUtils;

import com.taobao.Env;
import com.taobao.LangUtils;
import com.taobao.agoo.TaobaoRegister;

/**
 * Push (ACCS/agoo) set-up: registers the app with the push SDK under the app key of the current
 * env, so that notifications can reach this device.
 */
public class AccsAgooPlugin {

    /**
     * Needs Env; runs once the user has agreed (CymelinPlugin.initSDKAfterUserAgree). Without an
     * app key nothing is registered and the error is reported.
     */
    public static void initAgoo() {
        Env env = Env.I();
        // Checked before the key: registration needs the application as its context, and that only
        // exists once Env is set up.
        if (env == null || env.getApplication() == null) {
            LangUtils.reportError("AccsAgooPlugin", "initAgoo before Env was set up");
            return;
        }
        // Read from the env on each call, so the key matches the env current at registration.
        String appKey = env.getAppkeyAndroid();
        if (TextUtils.isEmpty(appKey)) {
            LangUtils.reportError("AccsAgooPlugin", "no appkeyAndroid in the env settings");
            return;
        }
        Application application = env.getApplication();
        TaobaoRegister.register(application, appKey);
    }
}
