/*
 * Calls MPAWebView's bridge methods directly, as a page script would through "MPA", on a fresh
 * HPWebViewController. page() opens the screen and stores it, so tests can check its views and the
 * last evaluated script. Values passed to _notify start with a one-letter type: J for JSON, S for
 * a string. The boolean decides whether _getVariable can read the value back. Every change reaches
 * the page as a datachange event once idle() runs. Other tests cover native buttons and closing,
 * the char filter, the clipboard limited to the page's origin, calendar insertion, and WeChat
 * sharing, which downloads images from a MockWebServer off the main thread.
 */
package com.cymelin.cymelin_plugin.webview.mpa;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.TextView;

import com.cymelin.cymelin_plugin.R;
import com.cymelin.cymelin_plugin.webview.utils.TestCalendarProvider;
import com.cymelin.testing.AppTest;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The page's calls to the MPA bridge, which HPWebViewController's page gets as "MPA". */
public class MPAWebViewBridgeTest extends AppTest {

    HPWebViewController screen;

    MPAWebView page() throws Exception {
        // Each call opens a new screen and replaces the field. The pageJump check relies on screen
        // being the latest one.
        screen = HPWebViewControllerTest.open(null);
        return (MPAWebView) HPWebViewControllerTest.web(screen).getJavascriptInterface("MPA");
    }

    @Test
    public void notifyAndGetVariable() throws Exception {
        MPAWebView page = page();
        page._notify("course", "J{\"id\":7,\"name\":\"a\"}", true);
        page._notify("greeting", "Shello", true);
        page._notify("draft", "Sx", false);
        // A dotted key reads inside stored JSON. Numbers come back bare, strings JSON-quoted.
        assertEquals("7", page._getVariable("course.id"));
        assertEquals("\"a\"", page._getVariable("course.name"));
        assertEquals("\"hello\"", page._getVariable("greeting"));
        // draft was notified with false, so it is not kept for reading and comes back as "null".
        assertEquals("null", page._getVariable("draft"));
        idle();
        // the page hears each change as a datachange event
        assertEquals("window.dispatchEvent(new CustomEvent('datachange', {detail:{\"value\":\"x\",\"key\":\"draft\"}}))",
                HPWebViewControllerTest.web(screen).getLastEvaluatedJavascript());
        page._notify("bad", "J{oops", true);
        // An unparseable J payload is kept as the plain string "{oops".
        assertEquals("\"{oops\"", page._getVariable("bad"));
        // quotes in a value stay inside its string
        page._notify("surname", "SO'Neil \"Jr\"", true);
        assertEquals("\"O'Neil \\\"Jr\\\"\"", page._getVariable("surname"));
        idle();
        assertEquals("window.dispatchEvent(new CustomEvent('datachange', {detail:{\"value\":\"O'Neil \\\"Jr\\\"\",\"key\":\"surname\"}}))",
                HPWebViewControllerTest.web(screen).getLastEvaluatedJavascript());
    }

    @Test
    public void buttonCloseAndPageJumpActOnScreen() throws Exception {
        MPAWebView page = page();
        page.button("right", "{\"title\":\"完成\",\"color\":\"#0000ff\"}", "done()");
        idle();
        TextView right = screen.findViewById(R.id.id_right_mybutton);
        assertEquals("完成", right.getText().toString());
        assertEquals(Color.BLUE, right.getCurrentTextColor());
        right.performClick();
        assertEquals("done()", HPWebViewControllerTest.web(screen).getLastEvaluatedJavascript());
        // Style text that is not JSON resets the title to "" and the colour to black, yet the new
        // action is still stored.
        page.button("right", "not json", "again()");
        idle();
        assertEquals("", right.getText().toString());
        assertEquals(Color.BLACK, right.getCurrentTextColor());
        // The button keeps its click script as its view tag.
        assertEquals("again()", right.getTag());
        page.button("right", "{\"title\":\"完成\",\"color\":\"#12345\"}", "done()");
        idle(); // a colour the view can't read leaves the colour as it was
        assertEquals("完成", right.getText().toString());
        assertEquals(Color.BLACK, right.getCurrentTextColor());

        // close posts its work, so the screen finishes only after idle().
        page.close();
        assertFalse(screen.isFinishing());
        idle();
        assertTrue(screen.isFinishing());
        // Closing also detaches the web view and destroys it.
        assertNull(page.getParent());
        assertTrue(shadowOf(page).wasDestroyCalled());

        // pageJump finishes the newly opened screen at once, with no idle() needed.
        page().pageJump();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void charFilterAndClipboardForTheAppsOwnPagesOnly() throws Exception {
        MPAWebView page = page();
        // Kangxi radicals U+2F00, U+2F08 and U+2F54 become the matching unified ideographs. Both
        // "a" and U+2FD6 pass through unchanged.
        assertEquals("一人水a\u2fd6", page.charFilter("\u2f00\u2f08\u2f54a\u2fd6"));
        // onPageStarted records the page's URL, and the clipboard check compares against it. An
        // empty clipboard reads "".
        page.getMpaWebViewClient().onPageStarted(page, HPWebViewControllerTest.URL, null);
        assertEquals("", page.clipboard());
        RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class)
                .setPrimaryClip(ClipData.newPlainText("l", "copied"));
        assertEquals("copied", page.clipboard());
        // a page the view was led on to, from another origin, gets nothing
        for (String other : new String[]{"https://other.example/a.html", "https://h5.other.example/", "http://h5/a.html"}) {
            page.getMpaWebViewClient().onPageStarted(page, other, null);
            assertEquals(other, "", page.clipboard());
        }
    }

    @Test
    public void calendarAnswersInsertCalendarsJson() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        // Installs a test calendar provider, so one inserted event answers with count 1.
        TestCalendarProvider.install();
        assertEquals("{\"success\":true,\"count\":1}",
                page()._calendar("{\"title\":\"课\",\"startTime\":1700000000000}"));
    }

    @Test
    public void shareWithoutWeChatInstalledAsksToInstallIt() throws Exception {
        startMain(); // CymelinPlugin's registration runs WXShare.init
        MPAWebView page = page();
        // Platform 1 shares text. Robolectric has no WeChat, so the share ends in the install
        // toast.
        page._share("{\"platform\":1,\"text\":\"hi\"}");
        idle();
        assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast());
        page._share("{\"text\":\"no scene\"}");
        idle();
        // Without a platform, no share is tried and no second toast appears.
        assertEquals(1, ShadowToast.shownToastCount());

        MockWebServer server = new MockWebServer();
        // Two 404 answers are queued: one for the thumbnail below and one for the first image
        // share.
        server.enqueue(new MockResponse().setResponseCode(404));
        server.enqueue(new MockResponse().setResponseCode(404));
        // link with a thumbnail that fails: shared with the launcher icon instead
        page._share("{\"platform\":2,\"title\":\"t\",\"WebpageObject\":{\"webpageUrl\":\"https://h5/a\",\"thumbImage\":\""
                + server.url("/thumb.png") + "\"}}");
        // Downloads run off the main thread, so this waits for the toast to appear.
        awaitToasts(2);
        assertEquals("/thumb.png", server.takeRequest().getPath());
        assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast());
        page._share("{\"platform\":3,\"ImageObject\":{\"shareImage\":\"" + server.url("/img.png") + "\"}}");
        awaitToasts(3);
        // A failed image download shows its own toast instead of the install toast.
        assertEquals("下载分享图片失败", ShadowToast.getTextOfLatestToast());
        // an image without a thumbnail: shared with the launcher icon
        server.enqueue(new MockResponse().setBody(png(300)));
        page._share("{\"platform\":3,\"ImageObject\":{\"shareImage\":\"" + server.url("/img.png") + "\"}}");
        awaitToasts(4);
        assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast());
        server.shutdown();
    }

    static Buffer png(int size) {
        Buffer png = new Buffer();
        // Compresses a blank bitmap into the okio buffer that serves as the response body.
        Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png.outputStream());
        return png;
    }

    static void awaitToasts(int n) throws InterruptedException {
        // Polls for up to 250 rounds of 20 ms, about 5 seconds. Each round drains the main looper
        // so posted toasts get shown.
        for (int i = 0; i < 250 && ShadowToast.shownToastCount() < n; i++) {
            Thread.sleep(20);
            idle();
        }
    }
}
