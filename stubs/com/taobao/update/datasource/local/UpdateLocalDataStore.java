/* Stand-in for the update SDK's local store: holds the last update info it was given through
   setData; none at first. One store for the app, whatever context asks for it. */
package com.taobao.update.datasource.local;

import android.content.Context;

public class UpdateLocalDataStore {
    private static final UpdateLocalDataStore INSTANCE = new UpdateLocalDataStore();

    private UpdateInfo data;

    public static UpdateLocalDataStore getInstance(Context context) {
        return INSTANCE;
    }

    /** The last update info given, or null. */
    public synchronized UpdateInfo getData() {
        return data;
    }

    public synchronized void setData(UpdateInfo data) {
        this.data = data;
    }
}
