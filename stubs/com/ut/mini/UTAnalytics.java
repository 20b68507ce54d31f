/* Stand-in for the UT analytics SDK entry point: keeps the application it was set up with, the
   auto page track switch and the user account, and gives one default tracker that keeps what it
   is sent. Setting the application marks AnalyticsMgr.isInit. */
package com.ut.mini;

import android.app.Application;

import com.alibaba.analytics.AnalyticsMgr;

public class UTAnalytics {
    private static final UTAnalytics INSTANCE = new UTAnalytics();

    private final UTTracker defaultTracker = new UTTracker();
    private Application application;
    private IUTApplication utApplication;
    private boolean autoPageTrack = true;
    private String userNick;
    private String userId;
    private String gwUserId;

    public static UTAnalytics getInstance() {
        return INSTANCE;
    }

    public UTTracker getDefaultTracker() {
        return defaultTracker;
    }

    public synchronized void setAppApplicationInstance(Application application, IUTApplication utApplication) {
        this.application = application;
        this.utApplication = utApplication;
        AnalyticsMgr.isInit = true;
    }

    public synchronized void turnOffAutoPageTrack() {
        autoPageTrack = false;
    }

    public synchronized void updateUserAccount(String nick, String userId, String gwUserId) {
        this.userNick = nick;
        this.userId = userId;
        this.gwUserId = gwUserId;
    }

    // Readbacks for tests.

    public synchronized Application getApplication() {
        return application;
    }

    public synchronized IUTApplication getUTApplication() {
        return utApplication;
    }

    public synchronized boolean isAutoPageTrack() {
        return autoPageTrack;
    }

    public synchronized String getUserNick() {
        return userNick;
    }

    public synchronized String getUserId() {
        return userId;
    }

    public synchronized String getGwUserId() {
        return gwUserId;
    }
}
