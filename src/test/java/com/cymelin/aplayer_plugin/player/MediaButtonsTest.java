/*
 * Checks that listening on the audio-button event channel adds one ACTION_MEDIA_BUTTON receiver
 * and one media-button session, and that cancelling removes both. Both counts are taken after
 * startMain and before listen, so only the listener's own registrations are measured. Between
 * listen and cancel, key presses are broadcast to the application. The test then expects the
 * listener to get key names for spaced presses, one event for two presses less than 500 ms apart,
 * and nothing for a broadcast with no key event.
 */
package com.cymelin.aplayer_plugin.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.cymelin.testing.AppTest;

import io.flutter.embedding.engine.dart.EventStream;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** Media button broadcasts reach Dart on dumbandshort.flutter.io/AudioBnt. */
public class MediaButtonsTest extends AppTest {
    private static final String CH = "dumbandshort.flutter.io/AudioBnt";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Counts every receiver in Robolectric's registry whose filter has ACTION_MEDIA_BUTTON.
     * Receivers with other actions are ignored, so the test compares only the change across listen
     * and cancel.
     */
    private int receivers() {
        int n = 0;
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.intentFilter.hasAction(Intent.ACTION_MEDIA_BUTTON)) n++;
        }
        return n;
    }

    /** The media-button registrations that AudioManager hands to the system's session helper. */
    private int buttonSessions() throws Exception {
        // The helper class is hidden, so reflection is used: getHelper is static and invoked with
        // a null receiver, and the private mSessions map is read through setAccessible. A renamed
        // field would throw NoSuchFieldException.
        Object helper = Class.forName("android.media.session.MediaSessionLegacyHelper")
                .getMethod("getHelper", Context.class).invoke(null, app);
        Field sessions = helper.getClass().getDeclaredField("mSessions");
        sessions.setAccessible(true);
        return ((Map<?, ?>) sessions.get(helper)).size();
    }

    /**
     * A null keyCode sends the broadcast without EXTRA_KEY_EVENT, which exercises the receiver's
     * no-key-event branch. idle() is called before returning, so the next press or assertion
     * follows the delivery.
     */
    private void send(Integer keyCode) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        if (keyCode != null) intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        app.sendBroadcast(intent);
        idle();
    }

    /** The receiver times presses by the wall clock. */
    private static void later() throws InterruptedException {
        // 550 ms is 50 ms over the 500 ms window the test relies on, so each press that follows
        // this sleep counts. A shorter sleep could drop presses as repeats.
        Thread.sleep(550);
    }

    @Test
    public void pressesReachDartOnceEach() throws Exception {
        startMain();
        // Baselines are taken here, so receivers and sessions from the started app are not
        // counted.
        int receivers = receivers(), sessions = buttonSessions();
        EventStream events = dart().listen(CH, null);
        assertEquals(receivers + 1, receivers());
        assertEquals(sessions + 1, buttonSessions());

        // Every press in this loop is preceded by later(), so all five fall outside the window and
        // each yields one event.
        for (int code : new int[] {KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.KEYCODE_MEDIA_NEXT,
                KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_VOLUME_UP}) {
            later();
            send(code);
        }
        // under 500 ms after the last press: counted once
        send(KeyEvent.KEYCODE_MEDIA_NEXT);
        // This sleep puts the PLAY press about 550 ms after the dropped NEXT, past the window,
        // even though the event-less broadcast comes in between.
        later();
        // no key event: ignored, and the press right after it still counts
        send(null);
        send(KeyEvent.KEYCODE_MEDIA_PLAY);
        // Six entries: the five loop presses plus PLAY. MEDIA_PAUSE and MEDIA_PLAY arrive as
        // "KEYCODE_PAUSE" and "KEYCODE_PLAY", and VOLUME_UP arrives as an empty string.
        assertEquals(Arrays.asList("KEYCODE_HEADSETHOOK", "KEYCODE_MEDIA_NEXT", "KEYCODE_MEDIA_PREVIOUS",
                "KEYCODE_PAUSE", "", "KEYCODE_PLAY"), events.events());

        // After cancel, both counts must be back at their baselines; a leftover registration would
        // show as baseline plus one.
        dart().cancel(CH, null);
        assertEquals(receivers, receivers());
        assertEquals(sessions, buttonSessions());
    }
}
