/*
 * Checks that ut_plugin calls from Dart, and page loads in MPAWebView, reach the default
 * UTTracker, by reading back what the tracker recorded: appeared and disappeared pages, page
 * names, page properties and sent hits. setUp starts MainActivity for each test. pageId carries
 * nanoTime so this test's entries can't be confused with those left by other tests, which is why
 * most checks read the last entry or compare a count taken before.
 */
package com.taobao.flutter.utplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alibaba.analytics.AnalyticsMgr;
import com.cymelin.cymelin_plugin.webview.mpa.MPAWebView;
import com.cymelin.testing.AppTest;
import com.ut.mini.UTAnalytics;
import com.ut.mini.UTTracker;

import io.flutter.embedding.engine.dart.MethodResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The Dart side calls ut_plugin; the UT tracker keeps what it receives. */
public class UtPluginTest extends AppTest {

    private final UTTracker tracker = UTAnalytics.getInstance().getDefaultTracker();
    private final String pageId = "page-" + System.nanoTime();

    @Before
    public void setUp() {
        startMain();
    }

    /** Before the user agrees nothing is tracked; after initSDKAfterUserAgree every call reaches UT. */
    @Test
    public void pagesAndHitsReachTheTrackerOnceInitialised() {
        // isInit is a static flag, so it is reset here so that this test starts uninitialised even
        // if another test ran initialisation earlier.
        AnalyticsMgr.isInit = false;
        Map<String, Object> page = args("pageId", pageId, "pageName", "Course", "properties", args("a", 1));
        // enterPage still answers without an error code before consent, but the tracker records
        // nothing.
        assertNull(enter(page).errorCode());
        assertEquals(-1, tracker.getAppearedPages().indexOf(pageId));

        call("cymelin_plugin", "initSDKAfterUserAgree", new HashMap<>());
        assertNull(enter(page).errorCode());
        List<Object> pages = tracker.getAppearedPages();
        assertEquals(pageId, pages.get(pages.size() - 1));
        assertEquals("Course", last(tracker.getAppearedPageNames()));
        // Property values are kept as strings, so 1 becomes "1".
        assertEquals(args("a", "1"), tracker.getPageProperties(pageId));

        call("ut_plugin", "updateProperties", args("pageId", pageId, "properties", args("b", "2")));
        // updateProperties adds b to the existing a rather than replacing the properties.
        assertEquals(args("a", "1", "b", "2"), tracker.getPageProperties(pageId));
        call("ut_plugin", "leavePage", args("pageId", pageId));
        assertEquals(pageId, last(tracker.getDisappearedPages()));

        call("ut_plugin", "eventHappen", args("pageName", "Course", "eventLabel", "play", "properties", args("c", 3)));
        // eventHappen sends a hit where pageName becomes page and eventLabel becomes eventId, with
        // the properties flattened in as strings.
        assertEquals(args("page", "Course", "eventId", "play", "c", "3"), last(tracker.getSentHits()));
        call("ut_plugin", "click", args("pageName", "Course", "ctrlName", "buy", "properties", args("d", "4")));
        assertEquals(args("page", "Course", "control", "buy", "d", "4"), last(tracker.getSentHits()));
    }

    /** enterPage needs pageId and pageName: else "enterPage error" and nothing tracked. */
    @Test
    public void enterPageWithoutIdOrNameIsAnError() {
        call("cymelin_plugin", "initSDKAfterUserAgree", new HashMap<>());
        // Counting first means only growth is checked, whatever earlier tests left in the list.
        int before = tracker.getAppearedPages().size();
        assertEquals("enterPage error", enter(args("pageName", "Course")).errorCode());
        assertEquals("enterPage error", enter(args("pageId", pageId)).errorCode());
        assertEquals(before, tracker.getAppearedPages().size());
    }

    /** MPAWebView.loadUrl reports its page (the url before the query) with the query as properties. */
    @Test
    public void webViewLoadReportsThePage() {
        call("cymelin_plugin", "initSDKAfterUserAgree", new HashMap<>());
        String url = "https://h5/" + pageId + ".html";
        // The page is the url before '?', and the query becomes properties; a key with no '=' maps
        // to "".
        new MPAWebView(RuntimeEnvironment.getApplication()).loadUrl(url + "?a=1&b");
        assertEquals(url, last(tracker.getAppearedPages()));
        assertEquals(args("a", "1", "b", ""), tracker.getPageProperties(url));
    }

    private static MethodResult enter(Map<String, Object> page) {
        return call("ut_plugin", "enterPage", page);
    }

    private static <T> T last(List<T> list) {
        return list.get(list.size() - 1);
    }

    /** A HashMap of key/value pairs, as the channel hands them over. */
    private static HashMap<String, Object> args(Object... kv) {
        HashMap<String, Object> m = new HashMap<>();
        // Takes the arguments as key, value pairs; an odd count throws on the missing value.
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }
}
