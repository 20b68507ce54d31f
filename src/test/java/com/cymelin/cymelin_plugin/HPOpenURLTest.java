/*
 * Drives the plugin's method channel as the Dart side would, and checks the intents that
 * Robolectric records as started. Each test first clears the static event sink and starts
 * MainActivity. The openURL and openH5 helpers assert the channel's reply and return the next
 * started intent, or null when nothing started. openURL holds a link as PENDING_URL until
 * MAINPAGE_STARTED is set through "set". After that it also needs user data in MPAModel, unless
 * the link carries isNotLoginCanOpen=1. The link's host then picks the screen: the Flutter
 * container, the H5 controller or SafeBrowser, or the link goes to the Dart event stream.
 */
package com.cymelin.cymelin_plugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.cymelin.app.activity.MainActivity;
import com.cymelin.cymelin_plugin.webview.mpa.HPWebViewController;
import com.cymelin.cymelin_plugin.webview.mpa.MPAModel;
import com.cymelin.cymelin_plugin.webview.mpa.SafeBrowser;
import com.cymelin.testing.AppTest;
import com.idlefish.flutterboost.containers.BoostFlutterActivity;

import io.flutter.embedding.engine.dart.EventStream;

import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Deep links through the channel: openURL / openH5 / initRouters, as the Dart side calls them. */
public class HPOpenURLTest extends AppTest {
    /**
     * The method channel name, also used as the prefix of the event channel that the routing test
     * listens on.
     */
    static final String CH = "cymelin_plugin";

    MainActivity main;

    @Before
    public void start() {
        CymelinPlugin.mEventSink = null; // a sink left by an earlier test's engine
        main = startMain().get();
    }

    void mainPageStarted() {
        // Once this flag is set, openURL acts on links instead of holding them as pending. kv from
        // CymelinPluginTest builds the argument map.
        call(CH, "set", CymelinPluginTest.kv("MAINPAGE_STARTED", "1"));
    }

    static Intent next() {
        // Each call takes one intent off the application's queue. A null therefore means nothing
        // was started since the previous read.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static Intent openURL(String url) {
        // The reply is "1" even when nothing opens, as the null results further down show. Only
        // the returned intent tells whether a screen was started.
        assertEquals("1", call(CH, "openURL", Collections.singletonMap("url", url)).value());
        return next();
    }

    static Intent openH5(String url) {
        // Like openURL, the reply stays "success" even when nothing opens: openH5("/") returns
        // null.
        assertEquals("success", call(CH, "openH5", Collections.singletonMap("url", url)).value());
        return next();
    }

    static void assertOpens(Class<?> screen, String url, Intent intent) {
        // The intent names its screen only through its ComponentName, so the class names are
        // compared.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals(url, intent.getStringExtra("url"));
    }

    @Test
    public void listedAppLinkOpensFlutterContainerElseAsksToUpgrade() {
        mainPageStarted();
        MPAModel.getInstance().setUserData(new HashMap<>());
        assertEquals("1", call(CH, "initRouters",
                Collections.singletonMap("routers", Collections.singletonList("hupandaxue://course"))).value());
        Intent opened = openURL("hupandaxue://course?id=7&from=push");
        // The same start also reaches MainActivity as a start for result with request code 200.
        assertEquals(200, shadowOf(main).getNextStartedActivityForResult().requestCode);
        // The query is stripped from the url extra and moved into a params map. Here
        // "?id=7&from=push" becomes {id=7, from=push}.
        assertOpens(BoostFlutterActivity.class, "hupandaxue://course", opened);
        Map<String, String> params = new HashMap<>();
        params.put("id", "7");
        params.put("from", "push");
        assertEquals(params, opened.getSerializableExtra("params"));

        assertNull(openURL("hupandaxue://lesson?id=1"));
        assertEquals("请升级湖畔App以打开这个页面", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openURLWaitsForMainPageThenNeedsLoginUnlessMarked() {
        // Before the main page starts, the link is only stored and nothing opens.
        assertNull(openURL("hupandaxue://h5/a.html"));
        assertEquals("hupandaxue://h5/a.html", MPAModel.getInstance().get("PENDING_URL"));
        mainPageStarted();
        assertNull(openURL("hupandaxue://h5/b.html"));
        assertEquals("请先登录湖畔App", ShadowToast.getTextOfLatestToast());
        // The second link did not overwrite the held one.
        assertEquals("hupandaxue://h5/a.html", MPAModel.getInstance().get("PENDING_URL"));
        // With isNotLoginCanOpen=1 the page opens without user data, and the marker stays in the
        // url extra.
        assertOpens(HPWebViewController.class, "hupandaxue://h5/b.html?isNotLoginCanOpen=1",
                openURL("hupandaxue://h5/b.html?isNotLoginCanOpen=1"));
    }

    static String wrapped(String target) throws Exception {
        return "hupandaxue://cymelin.app?url=" + URLEncoder.encode(target, "UTF-8");
    }

    @Test
    public void openURLRoutesByHost() throws Exception {
        mainPageStarted();
        MPAModel.getInstance().setUserData(new HashMap<>());
        assertOpens(HPWebViewController.class, "hupandaxue://h5/c.html", openURL("hupandaxue://h5/c.html"));
        // The serverUrlDomain host is swapped for the server base URL, and the path and query
        // "/academy/x?a=1" are kept.
        assertOpens(HPWebViewController.class, "https://www.portal.example/academy/x?a=1",
                openURL("hupandaxue://serverUrlDomain/academy/x?a=1"));
        // cymelin.app?url= decodes its target and routes it again.
        assertOpens(HPWebViewController.class, "hupandaxue://h5/cymelin.webapp/d.html",
                openURL(wrapped("cymelin.webapp/d.html")));
        assertOpens(HPWebViewController.class, "hupandaxue://h5/e.html", openURL(wrapped("hupandaxue://h5/e.html")));
        assertOpens(HPWebViewController.class, "https://m.cymelin.com/p?a=1",
                openURL(wrapped("https://m.cymelin.com/p?a=1")));
        // This host only begins with m.cymelin.com, so it goes to SafeBrowser. "&hpexternallink=1"
        // is appended after the existing query.
        assertOpens(SafeBrowser.class, "https://m.cymelin.com.evil.example/p?a=1&hpexternallink=1",
                openURL(wrapped("https://m.cymelin.com.evil.example/p?a=1")));
        // A localhost link opens nothing.
        assertNull(openURL("hupandaxue://localhost/x"));

        // Listening installs the plugin's event sink. With it in place, this unregistered course
        // link is sent to Dart as a one-entry map and no screen starts.
        EventStream events = dart().listen(CH + "/event", null);
        assertNull(openURL("hupandaxue://course?id=1"));
        assertEquals(Collections.singletonList(Collections.singletonMap("url", "hupandaxue://course?id=1")),
                events.events());
        dart().cancel(CH + "/event", null);
    }

    @Test
    public void openH5PicksContainerAndRewritesServerAndPaths() {
        // openH5 needs neither mainPageStarted nor user data; this test sets up neither.
        Intent h5 = openH5("https://h5.portal.example/cymelin.webapp/a.html");
        assertOpens(HPWebViewController.class, "https://h5.portal.example/cymelin.webapp/a.html", h5);
        // No bundled html at that path here: an empty containerData.
        assertEquals("{}", h5.getStringExtra("containerData"));
        assertTrue((h5.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        Intent server = openH5("hupandaxue://serverUrlDomain/academy/b");
        assertOpens(HPWebViewController.class, "https://www.portal.example/academy/b", server);
        // A server-domain link gets no containerData extra at all, unlike the h5 link above, which
        // gets "{}".
        assertNull(server.getStringExtra("containerData"));
        assertOpens(HPWebViewController.class, "hupandaxue://h5/cymelin.webapp/c.html", openH5("/cymelin.webapp/c.html"));
        // A link that already carries hpexternallink=1 goes to SafeBrowser unchanged, and the
        // marker is not added twice.
        assertOpens(SafeBrowser.class, "https://x.example/p?hpexternallink=1", openH5("https://x.example/p?hpexternallink=1"));
        assertNull(openH5("/"));
    }
}
