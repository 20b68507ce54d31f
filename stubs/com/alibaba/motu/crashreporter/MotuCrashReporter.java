/* Stand-in for the crash reporter: keeps enable's arguments, the context given for lifecycle
   callbacks and the user nick. Nothing is reported anywhere. */
package com.alibaba.motu.crashreporter;

import android.content.Context;

public class MotuCrashReporter {
    private static final MotuCrashReporter INSTANCE = new MotuCrashReporter();

    private boolean enabled;
    private Context context;
    private String appId;
    private String appKey;
    private String appVersion;
    private String channel;
    private String userNick;
    private ReporterConfigure configure;
    private Context lifeCallbacksContext;

    public static MotuCrashReporter getInstance() {
        return INSTANCE;
    }

    public synchronized void enable(Context context, String appId, String appKey, String appVersion,
                                    String channel, String userNick, ReporterConfigure configure) {
        this.enabled = true;
        this.context = context;
        this.appId = appId;
        this.appKey = appKey;
        this.appVersion = appVersion;
        this.channel = channel;
        this.userNick = userNick;
        this.configure = configure;
    }

    public synchronized void registerLifeCallbacks(Context context) {
        lifeCallbacksContext = context;
    }

    public synchronized void setUserNick(String userNick) {
        this.userNick = userNick;
    }

    // Readbacks for tests.

    public synchronized boolean isEnabled() {
        return enabled;
    }

    public synchronized Context getContext() {
        return context;
    }

    public synchronized String getAppId() {
        return appId;
    }

    public synchronized String getAppKey() {
        return appKey;
    }

    public synchronized String getAppVersion() {
        return appVersion;
    }

    public synchronized String getChannel() {
        return channel;
    }

    public synchronized String getUserNick() {
        return userNick;
    }

    public synchronized ReporterConfigure getConfigure() {
        return configure;
    }

    public synchronized Context getLifeCallbacksContext() {
        return lifeCallbacksContext;
    }
}
