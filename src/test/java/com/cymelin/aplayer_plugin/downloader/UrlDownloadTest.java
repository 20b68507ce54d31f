/*
 * Tests url download tasks on the adownloader_plugin channel end to end. A local HTTP server
 * serves a fixed 40000-byte body from the start offset of a Range header; the channel writes it
 * under the media root set in setUp, reports progress on its event stream and shows a notification
 * through the bound BackgroundService. Since downloads run on other threads, the helpers poll the
 * event list and file length, calling idle() so queued work runs before events are read.
 */
package com.cymelin.aplayer_plugin.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;

import com.cymelin.common.BackgroundService;
import com.cymelin.common.BackgroundServiceTest;
import com.cymelin.testing.AppTest;

import io.flutter.embedding.engine.dart.EventStream;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Url tasks: real HTTP against a local server, events to Dart, a BackgroundService notification. */
public class UrlDownloadTest extends AppTest {
    private static final String CH = "adownloader_plugin";
    private static final byte[] BODY = new byte[40000];
    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();
    private BackgroundService service;
    private EventStream events;
    private File root;
    private String slow;

    static {
        // Byte i is the low 8 bits of i * 31 + i / 256, so a chunk written at the wrong offset or
        // twice fails the byte comparison.
        for (int i = 0; i < BODY.length; i++) BODY[i] = (byte) (i * 31 + i / 256);
    }

    @Before
    public void setUp() throws Exception {
        BackgroundServiceTest.forgetTasks();
        // the system's part: create BackgroundService and hand its binder to bindService
        Intent intent = new Intent(app, BackgroundService.class);
        service = Robolectric.buildService(BackgroundService.class, intent).create().get();
        // Binding to this intent returns this service's binder, so the plugin talks to the same
        // instance the test inspects.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, BackgroundService.class), service.onBind(intent));
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // /missing always fails with 404, and /norange ignores Range and sends the whole
                // body with 200.
                if (request.getPath().equals("/missing")) return new MockResponse().setResponseCode(404);
                if (request.getPath().equals("/norange")) return new MockResponse().setBody(new Buffer().write(BODY));
                String range = request.getHeader("Range");
                // All non-digits are stripped, so "bytes=1000-" becomes 1000; only ranges without
                // an end are sent here.
                int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
                // A start at or past the end, e.g. "bytes=40000-", gets 416.
                if (from >= BODY.length) return new MockResponse().setResponseCode(416);
                MockResponse response = new MockResponse().setResponseCode(range == null ? 200 : 206)
                        .setBody(new Buffer().write(BODY, from, BODY.length - from));
                // a fresh download of /slow comes 10000 bytes at a time
                return from > 0 ? response : response.throttleBody(10000, 700, TimeUnit.MILLISECONDS);
            }
        });
        // Port 0 lets the system pick a free port.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        slow = server.url("/slow").toString();
        startMain();
        events = dart().listen(CH + "/event", null);
        root = new File(app.getFilesDir(), "media");
        // Set before any task; each task writes to url/<id> under this root.
        call(CH, "setPath", root.getPath());
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    private Object on(String method, String id, String url) {
        // Map.of rejects null values, hence the two forms.
        return call(CH, method, url == null ? Map.of("id", id) : Map.of("id", id, "url", url)).value();
    }

    /** The first final event (an error, or current == max) from the index on. */
    private Map<?, ?> awaitEnd(int from) throws InterruptedException {
        // Up to 500 rounds of 20 ms, about 10 s plus the time idle() takes.
        for (int i = 0; i < 500; i++) {
            idle();
            List<Object> all = events.events();
            for (Object o : all.subList(from, all.size())) {
                Map<?, ?> e = (Map<?, ?>) o;
                // Event values are strings, so "40000" equals "40000" when current reaches max.
                if ("onError".equals(e.get("type")) || e.get("current").equals(e.get("max"))) return e;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no final event: " + events.events());
    }

    private static void awaitLength(File file, long length) throws InterruptedException {
        // Up to 250 waits of 20 ms, about 5 s, before the assert reports the real length.
        for (int i = 0; i < 250 && file.length() != length; i++) Thread.sleep(20);
        assertEquals(length, file.length());
    }

    /**
     * Starts the task on /slow and pauses it after the first 10000 bytes; answers what stays on disk.
     * The disconnect stops the read in progress, as on Android: while the rest of the body comes
     * (3 x 700 ms), the file keeps its paused length, no progress reaches its max and no error comes.
     */
    private long startAndPause(String id, File file) throws InterruptedException {
        on("resume", id, slow);
        awaitLength(file, 10000);
        on("pause", id, null);
        long length = file.length();
        // Longer than the 2100 ms the last three chunks would take, so a read that kept going
        // would show here.
        Thread.sleep(2300);
        idle();
        assertEquals(length, file.length());
        for (Object o : events.events()) {
            Map<?, ?> e = (Map<?, ?>) o;
            // neither the end nor an error: the stop was deliberate
            boolean end = "onError".equals(e.get("type")) || e.get("max").equals(e.get("current"));
            // Only events of this id count; other tasks may have ended earlier in the list.
            assertFalse(e.toString(), id.equals(e.get("id")) && end);
        }
        return length;
    }

    private static Notification notification(String title) {
        for (Notification n : shadowOf(RuntimeEnvironment.getApplication()
                .getSystemService(NotificationManager.class)).getAllNotifications()) {
            // Matched by title; null when no notification carries it.
            if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) return n;
        }
        return null;
    }

    private static boolean ongoing(Notification n) {
        return (n.flags & Notification.FLAG_ONGOING_EVENT) != 0;
    }

    @Test
    public void downloadsWithProgressAndNotification() throws Exception {
        assertEquals(true, call(CH, "createUrlTask", Map.of("id", "u1", "title", "Lesson 1")).value());
        on("resume", "u1", slow);
        File file = new File(root, "url/u1");
        awaitLength(file, 10000);
        // While running, the service is in the foreground with the task's notification, marked
        // ongoing.
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("Lesson 1", shown.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(ongoing(shown));

        Map<?, ?> end = awaitEnd(0);
        assertEquals("40000", end.get("current"));
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        // an unknown size first, then the progress of the 40000 bytes
        Map<?, ?> first = (Map<?, ?>) events.events().get(0), next = (Map<?, ?>) events.events().get(1);
        // The first event comes before the length is known: current 0, max -1.
        assertEquals("u1/0/-1", first.get("id") + "/" + first.get("current") + "/" + first.get("max"));
        assertEquals("40000", next.get("max"));
        // The second event is progress part way, with the length now known.
        assertTrue(Long.parseLong((String) next.get("current")) < 40000);

        // After the end the notification stays but is no longer ongoing, and the service has left
        // the foreground.
        assertFalse(ongoing(notification("Lesson 1")));
        assertTrue(shadowOf(service).isForegroundStopped());
        // The path is relative to the root given to setPath.
        assertEquals("url/u1", on("localPath", "u1", null));
    }

    @Test
    public void pauseThenResumeWithRangeAnd416StartsOver() throws Exception {
        call(CH, "createUrlTask", Map.of("id", "u2", "title", "Lesson 2"));
        File file = new File(root, "url/u2");
        long paused = startAndPause("u2", file);
        on("resume", "u2", slow);
        awaitEnd(0);
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        // Requests come back in order: even a fresh download sends "bytes=0-", then the resume
        // starts at the paused length.
        assertEquals("bytes=0-", server.takeRequest().getHeader("Range"));
        assertEquals("bytes=" + paused + "-", server.takeRequest().getHeader("Range"));

        // the task made again (as after a restart) with all on disk: the server answers 416 and
        // the download starts over from 0
        int count = events.events().size();
        // Made again with the whole file on disk, the task asks from 40000, gets 416 and then asks
        // with no Range for the full 200 body.
        call(CH, "createUrlTask", Map.of("id", "u2", "title", "Lesson 2"));
        on("resume", "u2", slow);
        // Only events after the task was made again are searched.
        assertEquals("40000", awaitEnd(count).get("max"));
        assertEquals("bytes=40000-", server.takeRequest().getHeader("Range"));
        assertNull(server.takeRequest().getHeader("Range"));
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void resumeFromAServerThatIgnoresRangeWritesTheFileAfresh() throws Exception {
        call(CH, "createUrlTask", Map.of("id", "u5", "title", "Lesson 5"));
        File file = new File(root, "url/u5");
        // 1000 bytes already on disk; since /norange answers 200 with the full body, the file must
        // be rewritten, not appended to 41000 bytes.
        Files.write(file.toPath(), Arrays.copyOf(BODY, 1000));
        on("resume", "u5", server.url("/norange").toString());
        assertEquals("40000", awaitEnd(0).get("max"));
        assertEquals("bytes=1000-", server.takeRequest().getHeader("Range"));
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void httpErrorRemoveAndUnknownId() throws Exception {
        call(CH, "createUrlTask", Map.of("id", "u3", "title", "Lesson 3"));
        on("resume", "u3", server.url("/missing").toString());
        Map<?, ?> error = awaitEnd(0);
        // The error code the channel reports for the 404.
        assertEquals("805371910", error.get("code"));
        // The notification's text is the error message from the event.
        assertEquals(error.get("message"), notification("Lesson 3").extras.getString(Notification.EXTRA_TEXT));
        assertFalse(ongoing(notification("Lesson 3")));
        // a task that ended can be started again
        int count = events.events().size();
        on("resume", "u3", server.url("/missing").toString());
        assertEquals("805371910", awaitEnd(count).get("code"));

        // remove while paused: the file and the notification go, then the id is unknown
        call(CH, "createUrlTask", Map.of("id", "u4", "title", "Lesson 4"));
        File file = new File(root, "url/u4");
        startAndPause("u4", file);
        assertTrue(ongoing(notification("Lesson 4")));
        // Removing a paused task deletes its file and notification and forgets its id.
        assertEquals(true, on("remove", "u4", null));
        assertFalse(file.exists());
        assertNull(notification("Lesson 4"));
        assertEquals("INVALID", call(CH, "localPath", Map.of("id", "u4")).errorCode());
        // A map with no id key, only an unknown vid, is refused the same way.
        assertEquals("INVALID", call(CH, "resume", Map.of("vid", "nope")).errorCode());
    }
}
