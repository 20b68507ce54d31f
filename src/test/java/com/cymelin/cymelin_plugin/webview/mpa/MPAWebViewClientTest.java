/*
 * Drives MPAWebViewClient as the WebView engine would, by calling shouldInterceptRequest and
 * shouldOverrideUrlLoading directly with hand-built requests. The answers are checked against a
 * MockWebServer, bundled assets, and Robolectric's record of started activities and shown dialogs.
 * Before each test, the mock server starts and Env's server schema and domain are pointed at it by
 * reflection. An HPWebViewController is then opened on PAGE, and its MPAWebView is taken. A
 * calendar permission ask blocks the thread that intercepts, so those tests intercept on a
 * separate thread and answer dialogs and permission results from the main looper.
 */
package com.cymelin.cymelin_plugin.webview.mpa;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.cymelin.cymelin_plugin.R;
import com.cymelin.cymelin_plugin.webview.utils.CalendarUtil;
import com.cymelin.cymelin_plugin.webview.utils.TestCalendarProvider;
import com.cymelin.testing.AppTest;
import com.idlefish.flutterboost.containers.BoostFlutterActivity;
import com.taobao.Env;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** MPAWebViewClient's interception and url overriding, as the WebView engine calls them. */
public class MPAWebViewClientTest extends AppTest {

    /**
     * The page every test opens; it is also the url that shouldOverrideUrlLoading must keep in the
     * page.
     */
    private static final String PAGE = "https://h5/cymelin.webapp/index.html";
    /**
     * Each test gets its own server, so request counts and queued responses never carry over
     * between tests.
     */
    private final MockWebServer server = new MockWebServer();
    private HPWebViewController screen;
    private MPAWebView view;

    @Before
    public void openPage() throws Exception {
        server.start();
        for (String[] f : new String[][]{{"serverUrlSchema", "http"}, {"serverUrlDomain", "127.0.0.1:" + server.getPort()}}) {
            Field field = Env.class.getDeclaredField(f[0]);
            field.setAccessible(true);
            field.set(Env.I(), f[1]);
        }
        // setup() runs the activity through create, start and resume, so the web view exists and
        // has loaded PAGE before any request is intercepted.
        screen = Robolectric.buildActivity(HPWebViewController.class,
                new Intent().putExtra("url", PAGE)).setup().get();
        view = screen.findViewById(R.id.id_webview);
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /**
     * A minimal request carrying only the method, url and headers. It reports no main frame,
     * redirect or gesture, so none of those flags can steer the client.
     */
    private static WebResourceRequest request(String method, String url, Map<String, String> headers) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    /**
     * The cast needs the view to be an MPAWebView, because that view owns the client. A fresh
     * empty header map means a GET carries no body id.
     */
    private WebResourceResponse get(WebView on, String url) {
        return ((MPAWebView) on).getMpaWebViewClient().shouldInterceptRequest(on, request("GET", url, new HashMap<>()));
    }

    /**
     * Reads the whole response stream as UTF-8. It needs a non-null data stream, so it suits only
     * answers that carry a body.
     */
    private static String text(WebResourceResponse response) throws Exception {
        return IOUtils.toString(response.getData(), "UTF-8");
    }

    /** The engine's request thread: interception may wait there for the user's answer. */
    private Thread onRequestThread(String url, WebResourceResponse[] out) throws Exception {
        // The result is written into the caller's one-slot array, because a lambda cannot assign a
        // local. Daemon status keeps a thread that never returns from holding the test JVM open.
        Thread thread = new Thread(() -> out[0] = get(view, url));
        thread.setDaemon(true);
        thread.start();
        // Polls every 10 ms for up to 500 rounds, about 5 seconds. It stops once the thread has
        // ended, or once it is WAITING with MPAWebViewClient among its top four stack frames,
        // which means the client is blocked for the user's answer rather than paused somewhere
        // unrelated.
        for (int i = 0; i < 500 && thread.isAlive() && !(thread.getState() == Thread.State.WAITING && Arrays.stream(
                thread.getStackTrace()).limit(4).anyMatch(e -> e.getClassName().equals(MPAWebViewClient.class.getName()))); i++) {
            Thread.sleep(10);
        }
        // Running the main looper here shows whatever dialog or permission request the blocked
        // thread posted, so the caller can inspect it at once.
        idle();
        return thread;
    }

    /** From the start: Dart logs in, then the page's XHR (body passed on through MPA._customAjax). */
    @Test
    public void proxiesServerPathsWithSidHeadersAndCapturedBody() throws Exception {
        startMain();
        call("cymelin_plugin", "initSDKAfterUserAgree", new HashMap<>());
        call("cymelin_plugin", "login", new HashMap<>(Map.of("sid", "s1", "uid", "u1", "role", "r", "name", "n")));
        // MockWebServer hands out queued responses in order, so these three answer the POST, the
        // GET and the PUT below in that sequence.
        server.enqueue(new MockResponse().setResponseCode(201).setHeader("Content-Type", "application/json").setBody("{}"));
        server.enqueue(new MockResponse().setBody("list"));
        server.enqueue(new MockResponse());
        // Stores the body under id "101". The request's x-mpa-bodyid header picks it up when the
        // POST is intercepted.
        view._customAjax("101", "{\"a\":1}");
        // The headers mix one the client forwards (X-Trace) with two it drops (Set-Cookie,
        // Content-Encoding), as the assertions below show.
        Map<String, String> headers = new HashMap<>(Map.of("x-mpa-bodyid", "101", "X-Trace", "t",
                "Set-Cookie", "k=v", "Content-Encoding", "gzip"));
        WebResourceResponse posted = view.getMpaWebViewClient().shouldInterceptRequest(view,
                request("POST", "https://h5/rest/api?x=1&y=%20", headers));
        assertEquals(201, posted.getStatusCode());
        assertEquals("application/json", posted.getMimeType());
        assertEquals("{}", text(posted));
        RecordedRequest sent = server.takeRequest();
        assertEquals("POST /rest/api?x=1&y=%20", sent.getMethod() + " " + sent.getPath());
        assertEquals("{\"a\":1}", sent.getBody().readUtf8());
        // The cookie is built from the sid given at login, s1 here, so login must run before the
        // request.
        assertEquals("sid=s1", sent.getHeader("cookie"));
        assertEquals("t", sent.getHeader("x-trace"));
        assertNull(sent.getHeader("set-cookie"));
        assertNull(sent.getHeader("content-encoding"));

        // The custom hupandaxue scheme on host h5 is proxied the same way as https.
        assertEquals("list", text(get(view, "hupandaxue://h5/academy/list")));
        // The request line is compared without its protocol suffix, leaving just the method and
        // path.
        assertEquals("GET /academy/list", server.takeRequest().getRequestLine().replace(" HTTP/1.1", ""));
        // a captured body serves one request only; a non-GET without one sends an empty body
        view.getMpaWebViewClient().shouldInterceptRequest(view, request("PUT", "https://h5/rest/api", headers));
        sent = server.takeRequest();
        assertEquals("PUT", sent.getMethod());
        assertEquals(0, sent.getBodySize());
    }

    @Test
    public void proxiedHtmlGetsViewportRewrittenAndFailureAnswers500() throws Exception {
        server.enqueue(new MockResponse().setBody("<html><head>"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=2\"></head></html>"));
        // A proxied html page whose viewport meta asks for initial-scale=2.
        WebResourceResponse page = get(view, "https://h5/academy/p.html");
        // the body is rewritten, so the server's Content-Length is not passed on
        assertTrue(page.getResponseHeaders().keySet().stream().noneMatch("content-length"::equalsIgnoreCase));
        String html = text(page);
        // The expected scale is the inverse of the scaled density; a density of 2.0, for example,
        // gives 0.5 for both the initial and maximum scale.
        float scale = 1f / screen.getResources().getDisplayMetrics().scaledDensity;
        assertTrue(html, html.contains("content='width=device-width,initial-scale=" + scale + ",maximum-scale=" + scale));
        assertTrue(html.contains("user-scalable=no") && html.contains("format-detection"));
        assertFalse(html.contains("initial-scale=2"));
        // With the server stopped, the proxied request cannot connect, and the client answers 500
        // rather than returning null.
        server.shutdown();
        assertEquals(500, get(view, "https://h5/rest/down").getStatusCode());
    }

    /**
     * Bundled files: the app ships no html or fonts, and Robolectric reads app assets only from the
     * package aapt builds, so the page's context hands the client an asset package the test writes.
     */
    @Test
    public void servesBundledFilesMpaJsAndLoginAndLeavesOtherRequests() throws Exception {
        // The zip mirrors an APK layout: each entry sits under assets/, so
        // flutter_assets/assets/... is the path the client opens.
        File zip = File.createTempFile("assets", ".zip");
        zip.deleteOnExit();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("assets/flutter_assets/assets/cymelin.webapp/a.html"));
            out.write("<meta name='viewport' content='initial-scale=3'>\n<p>a</p>".getBytes("UTF-8"));
            out.putNextEntry(new ZipEntry("assets/flutter_assets/assets/fonts/f.ttf"));
            out.write(new byte[]{1, 2, 3});
        }
        // AssetManager has no public constructor; the reflective newInstance and addAssetPath load
        // the zip as an asset package.
        AssetManager assets = AssetManager.class.newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, zip.getPath());
        // Only getAssets is overridden, so the page's client reads the test zip while every other
        // call goes to the real activity.
        MPAWebView page = new MPAWebView(new ContextWrapper(screen) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        });
        page.loadUrl("hupandaxue://h5/cymelin.webapp/a.html");

        WebResourceResponse html = get(page, "https://h5/cymelin.webapp/a.html");
        assertEquals(200, html.getStatusCode());
        assertEquals("text/html", html.getMimeType());
        // A bundled file gets exactly these two headers and no others.
        assertEquals(Map.of("etag", "1", "cache-control", "public"), html.getResponseHeaders());
        String body = text(html);
        // The viewport line with initial-scale=3 is replaced, while the rest of the file, ending
        // in <p>a</p>, comes through as it was.
        assertTrue(body, body.contains("user-scalable=no") && body.endsWith("<p>a</p>") && !body.contains("=3"));
        // Fonts resolve under flutter_assets/assets/fonts, and the ttf extension sets the mime
        // type.
        WebResourceResponse font = get(page, "hupandaxue://h5/fonts/f.ttf");
        assertEquals("application/font-ttf", font.getMimeType());
        assertArrayEquals(new byte[]{1, 2, 3}, IOUtils.toByteArray(font.getData()));
        // A missing bundled file is answered 404 with no body instead of being handed back to the
        // WebView.
        WebResourceResponse missing = get(page, "https://h5/fonts/g.woff");
        assertEquals(404, missing.getStatusCode());
        assertNull(missing.getData());

        // mpa.js is generated by the client rather than read from the zip, and holds the bridge
        // calls the page makes into MPAWebView.
        String js = text(get(page, "https://h5/cymelin.webapp/js/mpa.js"));
        assertTrue(js.contains("MPA._customAjax(this.requestID, body)") && js.contains("MPA._calendar("));
        // The login action gets an empty 200, so the page's own request ends at once.
        WebResourceResponse login = get(page, "https://h5/app/action/login");
        assertEquals(200, login.getStatusCode());
        assertEquals(-1, login.getData().read());
        // Plain http on h5, another host, and an h5 path outside the served prefixes each return
        // null, leaving the load to the WebView itself.
        for (String other : new String[]{"http://h5/mpa.js", "https://cdn.example/fonts/f.ttf", "https://h5/other/x.js"}) {
            assertNull(other, get(page, other));
        }
        // None of the requests above was proxied.
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void calendarPermissionAsksOnceAndRefusalWithForceShowsSettingsTip() throws Exception {
        WebResourceResponse[] answer = new WebResourceResponse[1];
        // force=1 is the flag that makes a refusal end in the settings tip below.
        Thread thread = onRequestThread("https://h5/app/action/calendarPermission?force=1", answer);
        // An explanation dialog comes first, before any system permission request.
        Dialog desc = ShadowDialog.getLatestDialog();
        assertTrue(desc instanceof PermissionDescDialog);
        desc.findViewById(R.id.bnt_sure).performClick();
        idle();
        // The request code is kept so the permission result can be delivered to the same request.
        int code = shadowOf(screen).getLastRequestedPermission().requestCode;
        assertEquals(Arrays.asList(CalendarUtil.PERMISSIONS),
                Arrays.asList(shadowOf(screen).getLastRequestedPermission().requestedPermissions));
        // Clearing earlier starts makes getNextStartedActivity below return the settings intent.
        shadowOf(screen).clearNextStartedActivities();
        // Granting one calendar permission but denying the other counts as a refusal, answered
        // 403.
        screen.onRequestPermissionsResult(code, CalendarUtil.PERMISSIONS,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        thread.join(5000);
        assertEquals(403, answer[0].getStatusCode());
        idle();
        // The tip appears after the blocked thread returns, once the main looper runs.
        AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
        tip.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings screen is opened for the app's own package.
        assertEquals("package:com.cymelin.app", settings.getDataString());

        // Shown once: a later ask shows no dialog, starts no request and is refused at once
        ShadowDialog.reset();
        answer[0] = null;
        // No flag this time, and the result still comes back as 403.
        onRequestThread("https://h5/app/action/calendarPermission", answer).join(5000);
        assertEquals(403, answer[0].getStatusCode());
        assertNull(ShadowDialog.getLatestDialog());
        // The last recorded permission request still has the earlier code.
        assertEquals(code, shadowOf(screen).getLastRequestedPermission().requestCode);
    }

    @Test
    public void cancelledExplanationAnswers403WithoutRequestOrTip() throws Exception {
        WebResourceResponse[] answer = new WebResourceResponse[1];
        Thread thread = onRequestThread("https://h5/app/action/calendarPermission", answer);
        // Cancelling the explanation answers at once, without reaching the system request.
        ShadowDialog.getLatestDialog().findViewById(R.id.bnt_cancel).performClick();
        thread.join(5000);
        assertEquals(403, answer[0].getStatusCode());
        idle();
        assertNull(shadowOf(screen).getLastRequestedPermission());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void interruptedWaitAnswers500() throws Exception {
        WebResourceResponse[] answer = new WebResourceResponse[1];
        // The thread is interrupted while the client waits on it for the user's answer.
        Thread thread = onRequestThread("https://h5/app/action/calendarPermission", answer);
        thread.interrupt(); // its exception has no message
        thread.join(5000);
        assertEquals(500, answer[0].getStatusCode());
    }

    @Test
    public void myCourseAsksWithoutDialogThenCalendarActionAddsEvents() throws Exception {
        // A calendar content provider is installed so the inserted events can be queried below.
        TestCalendarProvider.install();
        // Requesting mycourse.html before the permission ask makes that ask skip the explanation
        // dialog, as the null dialog below shows. The page itself is answered 404.
        assertEquals(404, get(view, "https://h5/cymelin.webapp/mycourse.html").getStatusCode());
        WebResourceResponse[] answer = new WebResourceResponse[1];
        Thread thread = onRequestThread("https://h5/app/action/calendarPermission", answer);
        assertNull(ShadowDialog.getLatestDialog());
        // Both permissions granted, so the waiting request gets 200.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                CalendarUtil.PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        thread.join(5000);
        assertEquals(200, answer[0].getStatusCode());
        // the device now holds the permission: answered at once, on any thread
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CalendarUtil.PERMISSIONS);
        // With the permission already held, the call returns on the test thread without blocking.
        assertEquals(200, get(view, "https://h5/app/action/calendarPermission").getStatusCode());

        // startTime is in seconds. The stored event's dtstart is 1700000000 × 1000 = 1700000000000
        // milliseconds, as the query below expects.
        view._customAjax("7", "[{\"title\":\"课\",\"startTime\":1700000000}]");
        WebResourceResponse added = view.getMpaWebViewClient().shouldInterceptRequest(view,
                request("POST", "https://h5/app/action/calendar", Collections.singletonMap("x-mpa-bodyid", "7")));
        assertEquals("application/json", added.getMimeType());
        // count is the number of events added from the captured body: one here.
        assertEquals("{\"success\":true,\"count\":1}", text(added));
        try (Cursor events = screen.getContentResolver().query(CalendarContract.Events.CONTENT_URI, null,
                "title='课' AND dtstart=1700000000000", null, null)) {
            assertEquals(1, events.getCount());
        }
    }

    @Test
    public void currentBlankAndUntappedLinksStayInPage() {
        MPAWebViewClient client = view.getMpaWebViewClient();
        // The current page, about:blank, and a link with no anchor hit test all return false, so
        // the WebView loads them in place.
        for (String url : new String[]{PAGE, "about:blank", "https://other.example/a"}) {
            assertFalse(url, client.shouldOverrideUrlLoading(view, url));
        }
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void linksOpenTheirScreens() {
        startMain();
        // Only urls registered as routers open the Flutter screen. Both route urls are registered
        // before the links are tried.
        call("cymelin_plugin", "initRouters", Map.of("routers",
                Arrays.asList("hupandaxue://LoginEntrance", "hupandaxue://course")));
        // Each row holds the link, the activity expected to open, and the expected extra. For the
        // Flutter screen that extra is the route url; for SafeBrowser it is the title; for
        // HPWebViewController it is the container data.
        String[][] cases = {
                {"https://h5/app/action/login?from=1", BoostFlutterActivity.class.getName(), "hupandaxue://LoginEntrance"},
                {"https://x.example/a?hpexternallink=1", SafeBrowser.class.getName(), null},
                {"https://h5.portal.example/b.html?hpexternallink=1", HPWebViewController.class.getName(), "{}"},
                {"https://v.example/v.mp4?title=%E8%AF%BE", SafeBrowser.class.getName(), "课"},
                {"https://v.example/v.m3u8", SafeBrowser.class.getName(), null},
                {"https://f.example/doc.pdf", PdfActivity.class.getName(), null},
                {"https://h5/cymelin.webapp/b.html", HPWebViewController.class.getName(), "{}"},
                {"hupandaxue://course?id=1", BoostFlutterActivity.class.getName(), "hupandaxue://course"}};
        for (String[] c : cases) {
            assertTrue(c[0], view.getMpaWebViewClient().shouldOverrideUrlLoading(view, c[0]));
            Intent opened = shadowOf(screen).getNextStartedActivity();
            assertEquals(c[0], c[1], opened.getComponent().getClassName());
            if (c[1].equals(BoostFlutterActivity.class.getName())) {
                assertEquals(c[2], opened.getStringExtra("url"));
                assertEquals(c[0].contains("id=") ? Map.of("id", "1") : Map.of(), opened.getSerializableExtra("params"));
            } else {
                // Other screens receive the link unchanged as the url extra.
                assertEquals(c[0], opened.getStringExtra("url"));
                assertEquals(c[2], opened.getStringExtra(c[1].equals(SafeBrowser.class.getName()) ? "title" : "containerData"));
            }
        }
        // a link the user did not tap as an anchor (e.g. from a text field) opens in a new container
        shadowOf(view).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.EDIT_TEXT_TYPE, null));
        // This is the same url that stayed in the page in the earlier test. It now opens a
        // container only because the hit test result is a text field.
        assertTrue(view.getMpaWebViewClient().shouldOverrideUrlLoading(view, "https://other.example/a"));
        assertEquals(HPWebViewController.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
