package com.cymelin.cymelin_plugin.update;

import android.app.Application;

import com.taobao.Env;
import com.taobao.update.Config;
import com.taobao.update.UpdateManager;

public class HPUpdate {

    /**
     * Reads the application, TTID and app key from Env, so Env must already be set up before this
     * runs.
     */
    public static void initUpdate() {
        Application application = Env.I().getApplication();
        Config config = new Config(application);
        config.ttid = Env.I().getTTID();

        config.group = "cymelin_v4";
        config.appName = "湖畔";
        // Looks the launcher icon up by name in the "com.cymelin.app" package; a result of 0 means
        // no drawable with that name was found.
        config.logoResourceId = application.getResources().getIdentifier("ic_launcher", "drawable", "com.cymelin.app");

        // 是否启动后自己检查更新
        config.autoStart = false;

        // 是否用户主动检查更新
        config.foregroundRequest = false;
        //点击更新dialog外区域挽留dialog
        config.clickBackViewExitDialog = true;

        config.popDialogBeforeInstall = false;
        // 启动延时
        config.delayedStartTime = 24 * 60 * 60 * 1000;
        config.uiToastClass = null;
        config.uiConfirmClass = null;
        // No update dialog is shown over activities in this list.
        Config.blackDialogActivity.add("com.cymelin.app.activity.MainActivity");
        Config.blackDialogActivity.add("HPWebViewController");

        // Runs after every field and the static dialog blacklist are set, so the manager sees the
        // final config.
        UpdateManager.getInstance().init(config, true);
    }
}
