/*
 * Opens SafeBrowser under Robolectric with a url and title, as external links open it, and checks
 * what it shows. The title starts as the given one and then follows the page's title. Back, by key
 * or by button, finishes the screen, and a missing url finishes it at once. The network mask stays
 * up and reloads nothing until a connected network is reported.
 */
package com.cymelin.cymelin_plugin.webview.mpa;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.cymelin.cymelin_plugin.R;
import com.cymelin.testing.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** SafeBrowser, opened as HPOpenURL and MPAWebViewClient open it for external links. */
public class SafeBrowserTest extends AppTest {

    /**
     * The url every test opens; its host and port are never contacted under Robolectric.
     */
    static final String URL = "http://127.0.0.1/lecture.mp4";

    static SafeBrowser open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SafeBrowser.class)
                .putExtra("url", URL).putExtra("title", "讲座");
        return Robolectric.buildActivity(SafeBrowser.class, intent).setup().get();
    }

    @Test
    public void showsPageWithGivenTitleThenPagesTitleAndBackFinishes() {
        SafeBrowser a = open();
        WebView view = a.findViewById(R.id.id_webview);
        assertEquals(URL, shadowOf(view).getLastLoadedUrl());
        // a secure page may not load scripts or other parts over plain http
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, view.getSettings().getMixedContentMode());
        TextView title = a.findViewById(R.id.id_title);
        assertEquals("讲座", title.getText().toString());
        // The page's own title replaces the one passed in the intent.
        shadowOf(view).getWebChromeClient().onReceivedTitle(view, "第一讲");
        assertEquals("第一讲", title.getText().toString());

        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());
        // A fresh screen is needed to test the back button, because the first one is already
        // finishing.
        a = open();
        a.findViewById(R.id.id_back).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void noUrlFinishes() {
        Activity a = Robolectric.buildActivity(SafeBrowser.class).setup().get();
        assertTrue(a.isFinishing());
    }

    @Test
    public void networkMaskShowsOfflineAndReloadsOnceNetworkIsBack() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // With no active network, the mask shows as soon as the screen opens.
        shadowOf(cm).setActiveNetworkInfo(null);
        SafeBrowser a = open();
        ShadowWebView web = shadowOf((WebView) a.findViewById(R.id.id_webview));
        View mask = a.findViewById(R.id.network_mask);
        assertEquals(View.VISIBLE, mask.getVisibility());
        // A click while still offline only shows a toast: the mask stays and nothing reloads.
        mask.performClick();
        assertEquals("当前网络不可用,请检查网络后重试!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, mask.getVisibility());
        assertEquals(0, web.getReloadInvocations());

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Once a connected network is reported, a click hides the mask and reloads the page
        // exactly once.
        mask.performClick();
        assertEquals(View.GONE, mask.getVisibility());
        assertEquals(1, web.getReloadInvocations());
    }
}
