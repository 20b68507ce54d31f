/*
 * Drives BackgroundService through its LocalBinder and reads the posted notifications from
 * Robolectric's NotificationManager. update posts or refreshes one notification per task id with
 * progress and an ongoing flag. The service stays in the foreground on an ongoing task and leaves
 * it when none is ongoing. A notification's delete intent removes its task. The static task map is
 * cleared first, so tasks left by other tests cannot change the outcome.
 */
package com.cymelin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.cymelin.testing.AppTest;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowService;

/** The download notifications: one per task, foreground while one is ongoing, dismissing drops the task. */
public class BackgroundServiceTest extends AppTest {

    /** The tasks are kept in a static map; a new process starts with none. */
    public static void forgetTasks() throws Exception {
        // The map is static and outlives a single test in the same JVM, so it is cleared by
        // reflection.
        Field items = BackgroundService.class.getDeclaredField("items");
        items.setAccessible(true);
        ((Map<?, ?>) items.get(null)).clear();
    }

    /**
     * Notifications are keyed by title; two with the same title would keep only the last.
     */
    private static Map<String, Notification> shown() {
        Map<String, Notification> byTitle = new HashMap<>();
        for (Notification n : shadowOf(RuntimeEnvironment.getApplication()
                .getSystemService(NotificationManager.class)).getAllNotifications()) {
            byTitle.put(n.extras.getString(Notification.EXTRA_TITLE), n);
        }
        return byTitle;
    }

    @Test
    public void notificationsFollowTheirTasks() throws Exception {
        forgetTasks();
        BackgroundService service = Robolectric.buildService(BackgroundService.class).create().get();
        ShadowService shadow = shadowOf(service);
        BackgroundService.LocalBinder binder = (BackgroundService.LocalBinder) service.onBind(new Intent());
        // Arguments, as the checks below show: id, title, text, max, progress, ongoing. For
        // example, 200 and 50 give EXTRA_PROGRESS_MAX 200 and EXTRA_PROGRESS 50.
        binder.update("bs-a", "Task A", "下载中", -1, 0, true);
        binder.update("bs-b", "Task B", "50%", 200, 50, true);
        // Task A is finished and not ongoing, so the foreground notification is Task B's, the one
        // still ongoing.
        binder.update("bs-a", "Task A", "下载完成", 100, 100, false);
        Notification a = shown().get("Task A"), b = shown().get("Task B");
        assertEquals(100, a.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(0, a.flags & Notification.FLAG_ONGOING_EVENT);
        assertEquals(50, b.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(200, b.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals("Task B", shadow.getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        assertFalse(shadow.isForegroundStopped());

        // swiping A away sends its delete intent, which drops the task
        a.deleteIntent.send();
        // Runs the delete intent's receiver before the check.
        idle();
        // dismiss answers null once the task is gone; for a live task it answers non-null.
        assertNull(binder.dismiss("bs-a"));
        // With B no longer ongoing, no task is ongoing and foreground is stopped.
        binder.update("bs-b", "Task B", "下载完成", 200, 200, false);
        assertTrue(shadow.isForegroundStopped());
        // B now comes first: its delete intent names B, not A, which came first before
        shown().get("Task B").deleteIntent.send();
        idle();
        // B's delete intent removed B.
        assertNull(binder.dismiss("bs-b"));
        // This update creates B again, so dismiss finds it and removes its notification.
        binder.update("bs-b", "Task B", "下载完成", 200, 200, false);
        assertNotNull(binder.dismiss("bs-b"));
        assertNull(shown().get("Task B"));
    }
}
