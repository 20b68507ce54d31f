/*
 * Opens ThirdNotifyClickedActivity with a "body" extra and reads the intent it starts. A JSON body
 * with a url yields an ACTION_VIEW intent to MainActivity with that data, and MainActivity then
 * keeps the url as pending. A body without a url, malformed JSON or no body yields a plain
 * MainActivity intent. In every case the activity finishes itself.
 */
package com.cymelin.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.cymelin.app.activity.MainActivity;
import com.cymelin.app.activity.ThirdNotifyClickedActivity;
import com.cymelin.cymelin_plugin.webview.mpa.MPAModel;
import com.cymelin.testing.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** A vendor channel's notification click: the push stand-in hands the intent to onMessage. */
public class ThirdNotifyClickedActivityTest extends AppTest {

    /**
     * setup() runs the full create, start and resume sequence, so the activity has already started
     * its intent when this returns. A null body puts a null String extra.
     */
    static ThirdNotifyClickedActivity click(String body) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ThirdNotifyClickedActivity.class)
                .putExtra("body", body);
        return Robolectric.buildActivity(ThirdNotifyClickedActivity.class, intent).setup().get();
    }

    @Test
    public void bodyUrlOpensMainActivityAsDeepLinkThenFinishes() {
        ThirdNotifyClickedActivity clicked = click("{\"url\":\"hupandaxue://h5/a.html\",\"title\":\"t\"}");
        Intent open = shadowOf(clicked).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("hupandaxue://h5/a.html", open.getDataString());
        assertTrue(clicked.isFinishing());
        // MainActivity takes it to HPOpenURL, which keeps it until the main page starts.
        Robolectric.buildActivity(MainActivity.class, open).setup();
        // The main page has not started in this test, so the link stays pending.
        assertEquals("hupandaxue://h5/a.html", MPAModel.getInstance().get("PENDING_URL"));
    }

    @Test
    public void noUrlOrBadBodyOpensMainActivityPlainly() {
        // Three cases: JSON without url, malformed JSON, and a missing body.
        for (String body : new String[]{"{\"title\":\"t\"}", "{not json", null}) {
            ThirdNotifyClickedActivity clicked = click(body);
            Intent open = shadowOf(clicked).getNextStartedActivity();
            // The body is the assertion message so a failure names its case; a null message is
            // allowed.
            assertEquals(body, MainActivity.class.getName(), open.getComponent().getClassName());
            assertNull(body, open.getAction());
            assertNull(body, open.getData());
            assertTrue(body, clicked.isFinishing());
        }
    }
}
