/* Stand-in for the update SDK's settings: plain fields, kept as the app sets them. */
package com.taobao.update;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

public class Config {
    /** Activities over which no update dialog is shown. */
    public static List<String> blackDialogActivity = new ArrayList<>();

    public String ttid;
    public String group;
    public String appName;
    public int logoResourceId;
    public boolean autoStart;
    public boolean foregroundRequest;
    public boolean clickBackViewExitDialog;
    public boolean popDialogBeforeInstall;
    public long delayedStartTime;
    public Class<?> uiToastClass;
    public Class<?> uiConfirmClass;

    private final Application application;

    public Config(Application application) {
        this.application = application;
    }

    public Application getApplication() {
        return application;
    }
}
