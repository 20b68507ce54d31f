/* Stand-in for the update SDK's runtime: the application context from UpdateManager.init's
   config, or null before init. */
package com.taobao.update.framework;

import android.app.Application;
import android.content.Context;

import com.taobao.update.Config;
import com.taobao.update.UpdateManager;

public class UpdateRuntime {

    public static Context getContext() {
        Config config = UpdateManager.getInstance().getConfig();
        Application application = config == null ? null : config.getApplication();
        return application == null ? null : application.getApplicationContext();
    }
}
