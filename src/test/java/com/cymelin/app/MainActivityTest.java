/*
 * Checks how MainActivity handles VIEW intents, the setEnv link and push broadcasts. A link that
 * arrives before the Dart main page has started is kept under PENDING_URL. After the page and a
 * user are set, an app-scheme h5 link opens HPWebViewController, and an https link opens nothing.
 * The setEnv link asks first: cancelling changes nothing, and confirming stores the env and
 * schedules a restart alarm, which a shadow turns into an exception. Push clicks are reported by
 * message id, and only accepted links become pending.
 */
package com.cymelin.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.cymelin.app.activity.MainActivity;
import com.cymelin.cymelin_plugin.webview.mpa.HPWebViewController;
import com.cymelin.cymelin_plugin.webview.mpa.MPAModel;
import com.cymelin.testing.AppTest;
import com.taobao.SharedPrefsUtil;
import com.taobao.agoo.TaobaoRegister;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

/** MainActivity: deep link intents, the env switch link, push broadcasts. */
public class MainActivityTest extends AppTest {

    /**
     * Builds an ACTION_VIEW intent whose data is the parsed url.
     */
    static Intent view(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    /** The Dart side has started its main page and a user is logged in. */
    static void mainPageWithUser() {
        // Sets the flag through the same channel call the Dart side uses. An empty user map is
        // enough for the links below to open.
        HashMap<String, Object> started = new HashMap<>();
        started.put("key", "MAINPAGE_STARTED");
        started.put("value", "1");
        call("cymelin_plugin", "set", started);
        MPAModel.getInstance().setUserData(new HashMap<>());
    }

    static Object pending() {
        // PENDING_URL is where a link waiting for the main page is kept.
        return MPAModel.getInstance().get("PENDING_URL");
    }

    @Test
    public void viewIntentGoesToOpenURLOnCreateAndOnNewIntent() {
        ActivityController<MainActivity> c =
                Robolectric.buildActivity(MainActivity.class, view("hupandaxue://h5/a.html")).setup();
        // The main page has not started: the link waits.
        assertEquals("hupandaxue://h5/a.html", pending());
        mainPageWithUser();
        c.newIntent(view("hupandaxue://h5/b.html"));
        // getNextStartedActivity removes what it returns, so the null after the https link means
        // that link started nothing.
        Intent opened = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(HPWebViewController.class.getName(), opened.getComponent().getClassName());
        assertEquals("hupandaxue://h5/b.html", opened.getStringExtra("url"));
        c.newIntent(view("https://h5/c.html"));
        assertNull(shadowOf(c.get()).getNextStartedActivity());
    }

    /** LangUtils.restartApp ends with System.exit, which would end the test JVM: the alarm is kept, then this stops it. */
    @Implements(AlarmManager.class)
    public static class StopAfterAlarm extends ShadowAlarmManager {
        /**
         * super.set records the alarm first, so the test can still read it. The throw then unwinds
         * the confirm click before restartApp goes on toward System.exit.
         */
        @Implementation
        @Override
        protected void set(int type, long triggerAtTime, PendingIntent operation) {
            super.set(type, triggerAtTime, operation);
            throw new IllegalStateException("restart");
        }
    }

    @Test
    @Config(shadows = StopAfterAlarm.class)
    public void setEnvLinkAsksThenStoresEnvAndRestarts() {
        ActivityController<MainActivity> c = startMain();
        mainPageWithUser();
        Context app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

        // The dialog's message must name the env taken from the link's last path part.
        c.newIntent(view("hupandaxue://setEnv/pre"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("pre"));
        // After cancel, the env stays at the empty default and no alarm is scheduled.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals("", SharedPrefsUtil.getValue(app, "CYMELIN_ENV", "env", ""));
        assertNull(alarms.peekNextScheduledAlarm());

        c.newIntent(view("hupandaxue://setEnv/pre"));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // A new dialog must open, so the confirm click is not sent to the dismissed one.
        assertNotSame(dialog, confirm);
        // The "restart" exception proves the alarm was set. Because the env is already stored
        // after it is thrown, storing comes before scheduling.
        assertEquals("restart", assertThrows(IllegalStateException.class, () -> {
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }).getMessage());
        assertEquals("pre", SharedPrefsUtil.getValue(app, "CYMELIN_ENV", "env", ""));
        // The alarm's PendingIntent relaunches MainActivity.
        Intent restart = shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
    }

    /**
     * Sends a push broadcast with message_id and message extras; a null message is allowed.
     */
    static void push(String action, String messageId, String message) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(action).putExtra("message_id", messageId).putExtra("message", message));
        idle();
    }

    @Test
    public void pushClickOpensTrustedHttpLinksAndIsReported() {
        startMain();
        // Clicked ids accumulate across tests, so only the part after this size is compared.
        int before = TaobaoRegister.getClickedMessageIds().size();
        // An https link on a host under the portal domain is accepted and kept as pending.
        push("notification_clicked", "m1", "https://course.portal.example/x");
        // Handed to HPOpenURL, which keeps it until the main page starts.
        assertEquals("https://course.portal.example/x", pending());
        // A host that only begins with the portal domain, and an ftp link, are reported as clicked
        // but leave the pending link unchanged.
        push("notification_clicked", "m2", "https://portal.example.evil.example/y");
        push("notification_clicked", "m3", "ftp://files.internal.example/z");
        assertEquals("https://course.portal.example/x", pending());
        push("notification_clicked", "m4", "no host");
        List<String> clicked = TaobaoRegister.getClickedMessageIds();
        // m4, whose message is not a link, is not reported, so only m1 to m3 appear.
        assertEquals(Arrays.asList("m1", "m2", "m3"), clicked.subList(before, clicked.size()));
        // A dismiss broadcast with no message is still reported by its id.
        push("notification_dismiss", "m5", null);
        List<String> dismissed = TaobaoRegister.getDismissedMessageIds();
        assertEquals("m5", dismissed.get(dismissed.size() - 1));
    }
}
