/*
 * Base for download tasks, keyed by an id and shown under a title. Construction starts and binds
 * BackgroundService; the binder arrives asynchronously and is null until connected. Subclasses
 * report through onProgress, onError and onPause. Each report is sent to Dart as a string map on
 * the main thread and mirrored into the service's notification. The binding is dropped once a task
 * ends in completion or error, or when the channel removes it.
 */
package com.cymelin.aplayer_plugin.downloader;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.cymelin.common.BackgroundService;
import com.taobao.LangUtils;

import io.flutter.plugin.common.MethodCall;

import java.util.Collections;
import java.util.HashMap;

public abstract class Downloader {
    private Context ctx;
    private DownloaderChannel channel;
    private String id;
    private String title;

    /**
     * Time in ms of the last progress report sent, used for throttling.
     */
    private long lastReport = 0;
    private ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            binder = (BackgroundService.LocalBinder)service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            binder = null;
        }
    };
    private BackgroundService.LocalBinder binder;

    Downloader(Context ctx, DownloaderChannel channel, String id, String title) {
        this.ctx = ctx;
        this.channel = channel;
        this.id = id;
        this.title = title;

        // Starting as well as binding keeps the service running after this task unbinds.
        ctx.startService(new Intent(ctx, BackgroundService.class));
        ctx.bindService(new Intent(ctx, BackgroundService.class), conn, Context.BIND_AUTO_CREATE);
    }

    /**
     * Acts only while connected and clears the binder, so a second call does nothing.
     */
    void disconnectService() {
        if (binder != null) {
            try {
                ctx.unbindService(conn);
            } catch (Exception e) {
                LangUtils.reportError(Downloader.class, "unbindService", e);
            }
            binder = null;
        }
    }

    /**
     * Takes key/value pairs and must receive an even number of arguments. Pairs with a null value
     * are left out, so send("type", "onError", "detail", null) yields {type=onError}. It posts to
     * the main looper because Flutter event sinks must be called on the platform thread.
     */
    private void send(final String... data) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> message = new HashMap<>();
                // data holds key/value pairs; null values are skipped
                for (int i = 0; i < data.length; i += 2) {
                    if (data[i+1] != null) {
                        message.put(data[i], data[i+1]);
                    }
                }
                LangUtils.d("ADownloader[" + id + "]", "send:" + LangUtils.compactString(message, null, Collections.singletonList("pid")));
                // Events are dropped while no Dart listener is attached.
                if (channel._sink != null) {
                    channel._sink.success(message);
                }
            }
        });
    }

    void onError(String code, String msg, String detail) {
        LangUtils.reportError(Downloader.class, "onError " + id + " " + code + " " + msg);

        send("type", "onError", "id", id, "code", code, "message", msg, "detail", detail);

        // The notification shows the message with no progress, not ongoing; then the service is
        // released.
        if (binder != null) {
            binder.update(id, title, msg, 0, 0, false);
            disconnectService();
        }
    }

    /**
     * Reports at most once per 500 ms unless force is set. Calls at 0, 300 and 600 ms send the
     * first and the third. The notification stays ongoing while max is negative or cur is below
     * max: (0, -1) and (99, 100) stay ongoing, while (100, 100) or max 0 also unbinds.
     */
    void onProgress(long cur, long max, String tag, boolean force) {
        long now = System.currentTimeMillis();
        if (now - lastReport < 500 && !force) {
            return;
        }
        lastReport = now;
        send("type", "onDownloadingProgress", "id", id, "current", String.valueOf(cur), "max", String.valueOf(max));
        if (binder != null) {
            binder.update(id, title, tag, max, cur, max < 0 || cur < max);
            if (cur == max || max == 0) {
                disconnectService();
            }
        }
    }

    void dismissNotification() {
        if (binder != null) {
            binder.dismiss(id);
        }
    }

    void onPause() {
        if (binder != null) {
            binder.update(id, title, "已暂停", 0, 0, false);
        }
    }

    String getId() {
        return id;
    }

    public abstract void resume(MethodCall call);
    public abstract void remove();
    public abstract void stop();
    public abstract String localPath();
}
