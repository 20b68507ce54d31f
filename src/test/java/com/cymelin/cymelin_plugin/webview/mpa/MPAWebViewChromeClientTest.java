/*
 * Calls the WebChromeClient registered on HPWebViewController's page, as the engine would, for JS
 * alert, confirm, prompt and title. Each test gets a fresh screen from @Before. Every JsResult is
 * built on a receiver that appends it to answered, so tests can see which results were answered
 * and what they hold. Messages are either JSON, which gives styled toasts and dialogs, or plain
 * text, which gets default words. One test also runs the same client inside the Flutter platform
 * view "HPWVWebView" to check its dialogs open there.
 */
package com.cymelin.cymelin_plugin.webview.mpa;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.Gravity;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cymelin.app.activity.MainActivity;
import com.cymelin.cymelin_plugin.R;
import com.cymelin.cymelin_plugin.webview.view.BottomDialogView;
import com.cymelin.cymelin_plugin.webview.view.CustomDialog;
import com.cymelin.cymelin_plugin.webview.view.SmallBellDialog;
import com.cymelin.testing.AppTest;

import io.flutter.embedding.engine.FlutterEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The engine's calls to the chrome client of HPWebViewController's page. */
public class MPAWebViewChromeClientTest extends AppTest {

    static final String URL = HPWebViewControllerTest.URL;
    HPWebViewController screen;
    MPAWebView view;
    WebChromeClient chrome;
    final List<JsResult> answered = new ArrayList<>();
    /**
     * Robolectric calls the receiver when confirm or cancel is called on a JsResult, so answered
     * lists every answered result in order.
     */
    final JsResult.ResultReceiver receiver = answered::add;

    @Before
    public void openPage() throws Exception {
        screen = HPWebViewControllerTest.open(null);
        view = screen.findViewById(R.id.id_webview);
        chrome = shadowOf(view).getWebChromeClient();
    }

    static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void alertShowsToastCustomWhenCentred() {
        // Returning true means the client handles the alert. duration 1 maps to LENGTH_LONG, and
        // center:true uses a custom view with R.id.text and CENTER gravity.
        assertTrue(chrome.onJsAlert(view, URL, "{\"message\":\"已保存\",\"duration\":1,\"center\":true}", new JsResult(receiver)));
        Toast toast = ShadowToast.getLatestToast();
        assertEquals("已保存", ((TextView) toast.getView().findViewById(R.id.text)).getText().toString());
        assertEquals(Toast.LENGTH_LONG, toast.getDuration());
        assertEquals(Gravity.CENTER, toast.getGravity());
        chrome.onJsAlert(view, URL, "{\"message\":\"好\",\"duration\":0}", new JsResult(receiver));
        assertEquals("好", ShadowToast.getTextOfLatestToast());
        // A toast that is not centred is a plain text toast with no custom view.
        assertNull(ShadowToast.getLatestToast().getView());
        chrome.onJsAlert(view, URL, "plain words", new JsResult(receiver));
        assertEquals("plain words", ShadowToast.getTextOfLatestToast());
        assertEquals(3, answered.size());
        // Each alert is confirmed at once, so all three results are answered.
        assertTrue(answered.get(2).getResult());
    }

    @Test
    public void confirmShowsDialogWithJsonWordsWiredToResult() {
        JsResult result = new JsResult(receiver);
        chrome.onJsConfirm(view, URL, "{\"message\":\"删除?\",\"ok\":\"删除\",\"cancel\":\"保留\"}", result);
        Dialog d = ShadowDialog.getLatestDialog();
        // Without an icon, the plain CustomDialog is used rather than its bell subclass.
        assertTrue(d instanceof CustomDialog && !(d instanceof SmallBellDialog) && d.isShowing());
        assertEquals("删除?", text(d, R.id.message));
        assertEquals("删除", text(d, R.id.positive));
        assertEquals("保留", text(d, R.id.negative));
        d.findViewById(R.id.positive).performClick();
        assertTrue(answered.contains(result) && result.getResult());
        // Clicking a button also dismisses the dialog.
        assertFalse(d.isShowing());

        result = new JsResult(receiver);
        // "icon":"ring" picks SmallBellDialog, which shows R.id.bell.
        chrome.onJsConfirm(view, URL, "{\"message\":\"提醒?\",\"ok\":\"好\",\"cancel\":\"不\",\"icon\":\"ring\"}", result);
        d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof SmallBellDialog);
        assertNotNull(d.findViewById(R.id.bell));
        assertEquals("提醒?", text(d, R.id.message));
        d.findViewById(R.id.negative).performClick();
        assertTrue(shadowOf(result).wasCancelled()); // Robolectric's JsResult records cancel()

        // A plain-text message gets the default words for both buttons.
        chrome.onJsConfirm(view, URL, "离开?", new JsResult(receiver));
        d = ShadowDialog.getLatestDialog();
        assertEquals("离开?", text(d, R.id.message));
        assertEquals("确定", text(d, R.id.positive));
        assertEquals("取消", text(d, R.id.negative));
    }

    @Test
    public void dialogsInFlutterPlatformViewUseItsActivity() {
        MainActivity main = startMain().get();
        // Creating through the platform view registry with id 9 builds an MPAWebView hosted in
        // MainActivity, and its dialogs use that activity.
        MPAWebView inFlutter = (MPAWebView) FlutterEngine.instance().platformViewRegistry()
                .create("HPWVWebView", main, 9, new HashMap<>()).getView();
        shadowOf(inFlutter).getWebChromeClient().onJsConfirm(inFlutter, URL, "继续?", new JsResult(receiver));
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("继续?", text(d, R.id.message));
        d.findViewById(R.id.positive).performClick();
        assertTrue(answered.get(0).getResult());
        // The "$smg$" prompt opens the bottom dialog here too.
        assertTrue(shadowOf(inFlutter).getWebChromeClient().onJsPrompt(inFlutter, URL, "$smg$", "", new JsPromptResult(receiver)));
        assertTrue(ShadowDialog.getLatestDialog() instanceof BottomDialogView);
    }

    @Test
    public void promptSmgShowsBottomDialog() {
        JsPromptResult result = new JsPromptResult(receiver);
        // A prompt of "$smg$" asks for the bottom input dialog.
        assertTrue(chrome.onJsPrompt(view, URL, "$smg$", "", result));
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.input)).setText("评论");
        d.findViewById(R.id.confirm).performClick();
        // The typed text is sent back as JSON under "c", with one space on each side, so "评论"
        // becomes " 评论 ".
        assertEquals("{\"c\":\" 评论 \"}", result.getStringResult());
        assertFalse(d.isShowing());

        result = new JsPromptResult(receiver);
        chrome.onJsPrompt(view, URL, "$smg$", "", result);
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
        // Cancel answers with an empty string, so both prompts count as answered.
        assertEquals("", result.getStringResult());
        assertEquals(2, answered.size());

        d = ShadowDialog.getLatestDialog();
        result = new JsPromptResult(receiver);
        // Any other prompt text opens no dialog, so the latest dialog is still the earlier one.
        chrome.onJsPrompt(view, URL, "name?", "", result);
        assertSame(d, ShadowDialog.getLatestDialog());
        assertTrue(shadowOf(result).wasCancelled()); // answered, so the page's script goes on
    }

    @Test
    public void receivedTitleGoesToScreenUnlessItIsTheUrl() {
        chrome.onReceivedTitle(view, "课程详情");
        TextView title = screen.findViewById(R.id.id_title);
        assertEquals("课程详情", title.getText().toString());
        // Neither title replaces the text. One is a full https URL; the other is a piece of the
        // page's own URL without a scheme.
        chrome.onReceivedTitle(view, "https://h5/other");
        chrome.onReceivedTitle(view, "h5/cymelin.webapp/course");
        assertEquals("课程详情", title.getText().toString());
    }
}
