/*
 * Tests HPWebViewController as an activity that Robolectric builds from an intent with a "url"
 * extra and an optional "containerData" JSON extra. The open and web helpers are static so that
 * the bridge and chrome-client tests can reuse them. The MPAWebView at R.id.id_webview is reached
 * through its shadow, which records loaded URLs, evaluated scripts, clients and the "MPA"
 * JavaScript interface. The navigation, pageFunction and backBtn keys in containerData style the
 * title bar and the circular back button. The page changes the buttons and data through the
 * bridge, and those view changes land only after idle(). Other tests cover page tracking, a
 * missing URL, the offline mask, confirmation on the back key, and data changes that drive the
 * right button and the calendar switch.
 */
package com.cymelin.cymelin_plugin.webview.mpa;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.cymelin.cymelin_plugin.R;
import com.cymelin.testing.AppTest;
import com.taobao.SharedPrefsUtil;
import com.ut.mini.UTAnalytics;
import com.ut.mini.UTTracker;

import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The H5 container HPWebViewController, opened by intent as HPOpenURL opens it. */
public class HPWebViewControllerTest extends AppTest {

    /**
     * A page on host "h5" under cymelin.webapp. The bridge test treats this origin as the app's
     * own, so it is allowed the clipboard.
     */
    static final String URL = "https://h5/cymelin.webapp/course/index.html?id=7";

    static HPWebViewController open(String containerData) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HPWebViewController.class)
                .putExtra("url", URL).putExtra("containerData", containerData);
        // setup() runs create, start and resume, so the page has loaded before open returns.
        return Robolectric.buildActivity(HPWebViewController.class, intent).setup().get();
    }

    static ShadowWebView web(Activity a) {
        // The cast to MPAWebView makes shadowOf return the WebView shadow, which holds loads,
        // clients and interfaces.
        return shadowOf((MPAWebView) a.findViewById(R.id.id_webview));
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void defaultTitleBarLoadsPageAndLeftButtonCloses() throws Exception {
        HPWebViewController a = open(null);
        assertEquals(URL, web(a).getLastLoadedUrl());
        // The web view registers itself as "MPA", so a page's bridge calls reach the same object
        // the layout holds.
        assertSame(a.findViewById(R.id.id_webview), web(a).getJavascriptInterface("MPA"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.id_webview_title_layout).getVisibility());
        assertEquals("", text(a, R.id.id_right_mybutton));
        // With no left action in containerData, the left button finishes the screen.
        a.findViewById(R.id.id_left_mybutton).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void containerDataStylesTitleBarAndButtonsRunScripts() throws Exception {
        // These keys are the ones the controller reads. They set the bar colour, the title text
        // and colour, the right button's title, colour and script, and a script for the left
        // button.
        HPWebViewController a = open("{\"navigation\":{\"navigaition_bg\":{\"color\":\"#123456\"},"
                + "\"navigation_title\":{\"text\":\"课程\",\"textColor\":\"#ff0000\"},"
                + "\"navigation_btn_right\":{\"title\":\"分享\",\"textColor\":\"#00ff00\",\"action\":\"share()\"},"
                + "\"navigation_btn_left\":{\"action\":\"back()\"}}}");
        View bar = a.findViewById(R.id.id_webview_title_layout);
        assertEquals(Color.parseColor("#123456"), ((ColorDrawable) bar.getBackground()).getColor());
        TextView title = a.findViewById(R.id.id_title);
        assertEquals("课程", title.getText().toString());
        // #ff0000 is exactly Color.RED, and #00ff00 below is Color.GREEN.
        assertEquals(Color.RED, title.getCurrentTextColor());
        TextView right = a.findViewById(R.id.id_right_mybutton);
        assertEquals("分享", right.getText().toString());
        assertEquals(Color.GREEN, right.getCurrentTextColor());
        // A click evaluates the button's action in the page rather than acting natively.
        right.performClick();
        assertEquals("share()", web(a).getLastEvaluatedJavascript());
        a.findViewById(R.id.id_left_mybutton).performClick();
        assertEquals("back()", web(a).getLastEvaluatedJavascript());
        // A left action replaces the default finish, so the screen stays open.
        assertFalse(a.isFinishing());
    }

    @Test
    public void hiddenNavigationShowsCircularBackUnlessTranslucentOrOff() throws Exception {
        HPWebViewController a = open("{\"navigation\":{\"hidden\":1}}");
        // hidden:1 removes the title bar and shows the circular back button in its place.
        assertEquals(View.GONE, a.findViewById(R.id.id_webview_title_layout).getVisibility());
        View back = a.findViewById(R.id.id_circular_back);
        assertEquals(View.VISIBLE, back.getVisibility());
        back.performClick();
        assertTrue(a.isFinishing());

        // the page may still define a button or change it, with the header hidden
        MPAWebView page = (MPAWebView) web(a).getJavascriptInterface("MPA");
        page.button("right", "{\"title\":\"完成\",\"color\":\"#0000ff\"}", "done()");
        page._notify("rightBtnChange", "S保存", false);
        idle();
        // The right button still takes the new text while its bar is gone. The notification is
        // posted, hence idle() before the check.
        assertEquals("保存", text(a, R.id.id_right_mybutton));
        // A change to a button does not bring back a hidden bar.
        assertEquals(View.GONE, a.findViewById(R.id.id_webview_title_layout).getVisibility());

        // A translucent pageFunction keeps the circular back hidden even when the navigation is
        // hidden.
        a = open("{\"navigation\":{\"hidden\":1},\"pageFunction\":{\"translucent\":0.5}}");
        assertEquals(View.GONE, a.findViewById(R.id.id_circular_back).getVisibility());

        // backBtn 0 turns the circular back off as well.
        a = open("{\"navigation\":{\"hidden\":1},\"backBtn\":0}");
        assertEquals(View.GONE, a.findViewById(R.id.id_circular_back).getVisibility());
    }

    @Test
    public void screenAppearsOnResumeAndDisappearsOnPause() throws Exception {
        startMain();
        // Run through the channel before the default tracker is read.
        call("cymelin_plugin", "initSDKAfterUserAgree", new HashMap<>());
        UTTracker tracker = UTAnalytics.getInstance().getDefaultTracker();
        ActivityController<HPWebViewController> c = Robolectric.buildActivity(HPWebViewController.class,
                new Intent().putExtra("url", URL)).setup();
        // The count is taken after setup, and the last entry is compared. This way, any pages
        // already reported before setup do not affect the check.
        int appeared = tracker.getAppearedPages().size();
        assertSame(c.get(), tracker.getAppearedPages().get(appeared - 1));
        // Pausing adds nothing to the appeared pages and adds this screen to the disappeared
        // pages.
        c.pause();
        assertEquals(appeared, tracker.getAppearedPages().size());
        List<Object> left = tracker.getDisappearedPages();
        assertSame(c.get(), left.get(left.size() - 1));
    }

    @Test
    public void noUrlToastsAndFinishes() {
        // The intent has no url extra, so the screen toasts and finishes during setup.
        Activity a = Robolectric.buildActivity(HPWebViewController.class).setup().get();
        assertEquals("页面打开失败!", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    @Test
    public void networkMaskShowsOfflineAndReloadsOnceNetworkIsBack() throws Exception {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // A null active network counts as offline when the screen is created, so the mask is
        // shown.
        shadowOf(cm).setActiveNetworkInfo(null);
        HPWebViewController a = open(null);
        View mask = a.findViewById(R.id.network_mask);
        assertEquals(View.VISIBLE, mask.getVisibility());
        // The client's identity serves as a reload marker: loadUrl installs a new client.
        Object client = web(a).getWebViewClient();
        mask.performClick();
        assertEquals("当前网络不可用,请检查网络后重试!", ShadowToast.getTextOfLatestToast());
        // While still offline, a click only toasts. The mask stays and no reload happens, as the
        // unchanged client shows.
        assertEquals(View.VISIBLE, mask.getVisibility());
        assertSame(client, web(a).getWebViewClient());

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        mask.performClick();
        // Once connected, a click hides the mask and loads URL again.
        assertEquals(View.GONE, mask.getVisibility());
        // loadUrl gives the view a new MPAWebViewClient: the page was loaded again
        assertNotSame(client, web(a).getWebViewClient());
        assertEquals(URL, web(a).getLastLoadedUrl());
    }

    @Test
    public void backAsksPageToConfirmAndDoExitClosesWithOk() throws Exception {
        HPWebViewController a = open(null);
        // Back does not finish directly. It evaluates a script that lets the page's confirmExit,
        // if defined, decide whether to call MPA._doExit.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("if(!window.confirmExit || window.confirmExit()) {MPA._doExit()}",
                web(a).getLastEvaluatedJavascript());
        assertFalse(a.isFinishing());
        ((MPAWebView) web(a).getJavascriptInterface("MPA"))._doExit();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void dataChangeSetsRightButtonAndCalendarSwitch() throws Exception {
        HPWebViewController a = open(null);
        MPAWebView page = (MPAWebView) web(a).getJavascriptInterface("MPA");
        // The leading S marks a string value, so "S保存" sets the button text to "保存". The change is
        // posted, hence idle().
        page._notify("rightBtnChange", "S保存", false);
        idle();
        assertEquals("保存", text(a, R.id.id_right_mybutton));

        // on without the calendar permission: asks for it, saves nothing
        page._notify("switchChange", "Son", false);
        idle();
        // Turning the switch on without permission requests READ_CALENDAR and WRITE_CALENDAR
        // together.
        assertArrayEquals(new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR},
                shadowOf(a).getLastRequestedPermission().requestedPermissions);
        // "none" is only the default passed here, so it shows nothing was saved.
        assertEquals("none", SharedPrefsUtil.getValue(a, "calendar_sync_switch", "switch", "none"));
        assertNull(MPAModel.getInstance().get("calendar_sync_switch"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        // After the grant, the same change is saved to the SharedPreferences file
        // calendar_sync_switch under key "switch", and to MPAModel.
        page._notify("switchChange", "Son", false);
        idle();
        assertEquals("on", SharedPrefsUtil.getValue(a, "calendar_sync_switch", "switch", "none"));
        assertEquals("on", MPAModel.getInstance().get("calendar_sync_switch"));

        // Turning it off needs no permission request and saves "off" in both places.
        page._notify("switchChange", "Soff", false);
        idle();
        assertEquals("off", SharedPrefsUtil.getValue(a, "calendar_sync_switch", "switch", "none"));
        assertEquals("off", MPAModel.getInstance().get("calendar_sync_switch"));
    }
}
