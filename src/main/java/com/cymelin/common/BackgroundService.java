/*
 * Keeps a set of progress notifications keyed by caller-chosen string ids and posts them from a
 * bound service. Clients get a LocalBinder from onBind and call update to add or replace an entry,
 * or dismiss to remove one. Each update rebuilds every notification in map order. Each string id
 * maps to a stable integer notification id held in a static table, so repeated updates replace the
 * same notification. The service stays in the foreground while an ongoing entry exists, and a
 * receiver drops entries whose notifications the user swipes away.
 */
package com.cymelin.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.example.xcomm.R;
import com.taobao.LangUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class BackgroundService extends Service {
    /**
     * Derived from the class name, so the id is unique within the app; every notification built
     * here uses this channel.
     */
    private static final String channel_id = BackgroundService.class.getName();
    /**
     * Static, so entries outlive a single service instance; insertion order decides which ongoing
     * entry becomes the foreground notification.
     */
    private static final LinkedHashMap<String, NotificateModel> items = new LinkedHashMap();

    public static class NotificateModel implements Serializable {
        /**
         * Shared by all models and never cleared, so a string id keeps the same notification
         * number for the life of the process.
         */
        private static final HashMap<String, Integer> nids = new HashMap<>();

        String id, title, text;
        long max, current;
        boolean onGoing;

        NotificateModel() {

        }

        /**
         * Assigns a generated integer the first time an id is seen; later calls, even from a new
         * model with the same id, return that number, so notify replaces rather than duplicates.
         */
        int nid(){
            synchronized (nids) {
                Integer nid = nids.get(this.id);
                if(nid == null){
                    nid = LangUtils.generateId();
                    nids.put(this.id, nid);
                }
                return nid;
            }
        }
    }

    private static final String INTENT_ACTION = BackgroundService.class.getName() + ".dismiss";

    public class LocalBinder extends Binder {

        /**
         * Replaces any earlier model for the id while keeping its original map position, then
         * reposts everything. A max below zero shows an indeterminate bar, zero shows none, and
         * above zero shows current out of max.
         */
        public synchronized void update(String id, String title, String text, long max, long current,
                                        boolean onGoing){
            NotificateModel nm = new NotificateModel();
            nm.id = id;
            nm.title = title;
            nm.text = text;
            nm.max = max;
            nm.current = current;
            nm.onGoing = onGoing;
            items.put(id, nm);
            renewNotifications();
        }

        /**
         * Returns null and changes nothing for an unknown id; removing the last entry also ends
         * foreground state and removes its notification.
         */
        public synchronized NotificateModel dismiss(String id) {
            NotificateModel item = items.remove(id);
            if (item == null) return null;
            NotificationManagerCompat nm = NotificationManagerCompat.from(BackgroundService.this);
            nm.cancel(item.nid());
            if(items.size() == 0){
                BackgroundService.this.stopForeground(true);
            }
            return item;
        }
    }

    /**
     * Receives the delete intent attached in renewNotifications and drops that entry, so the next
     * rebuild does not repost it; intents without extras are ignored.
     */
    private BroadcastReceiver dismiss = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                String id = bundle.getString("id");
                items.remove(id);
            }
        }
    };

    /**
     * Channels exist only from Android O; creating a channel that already exists does not change
     * it, so calling this for each notification keeps the first settings.
     */
    private void ensureChannel(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channel_id, "湖畔", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("离线下载");
            channel.enableLights(false);
            channel.enableVibration(false);
            channel.setVibrationPattern(new long[]{0});
            channel.setSound(null, null);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager nm = getSystemService(NotificationManager.class);
            nm.createNotificationChannel(channel);
        }
    }

    private void renewNotifications() {
        // Used as the request code so each entry gets a distinct PendingIntent; otherwise
        // FLAG_UPDATE_CURRENT would let one entry's id extra overwrite another's.
        int i = 0;
        Notification foreground = null;
        int foregroundId = -1;

        for (Map.Entry<String, NotificateModel> entry : items.entrySet()) {
            NotificateModel item = entry.getValue();
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channel_id)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(item.title)
                    .setContentText(item.text)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setVibrate(new long[]{0})
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setOngoing(item.onGoing)
                    .setDeleteIntent(PendingIntent.getBroadcast(this, i++, new Intent(INTENT_ACTION).putExtra("id", item.id), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                    .setGroup("com.cymelin.app.downloader");
            if (item.max < 0) {
                builder.setProgress(-1, -1, true);
            } else if (item.max > 0) {
                // Example: max 100 and current 40 show a bar 40 percent full.
                builder.setProgress((int) item.max, (int) item.current, false);
            }
            Notification notification = builder.build();
            if (notification != null) {
                // The last ongoing entry in map order wins; with ongoing entries a then b, b
                // becomes the foreground notification.
                if (item.onGoing) {
                    foregroundId = item.nid();
                    foreground = notification;
                }
                ensureChannel();
                NotificationManagerCompat nm = NotificationManagerCompat.from(this);
                nm.notify(item.nid(), notification);
            }
        }
        if (foreground != null) {
            startForeground(foregroundId, foreground);
        } else {
            // With no ongoing entry the service leaves the foreground but keeps the posted
            // notifications, since false does not remove them.
            stopForeground(false);
        }
    }

    @Override
    public void onCreate() {
        IntentFilter filter = new IntentFilter(INTENT_ACTION);
        filter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        registerReceiver(dismiss, filter);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(dismiss);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }
}
