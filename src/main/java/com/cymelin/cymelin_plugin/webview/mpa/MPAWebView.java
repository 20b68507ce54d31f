/*
 * Turns the platform WebView into a host for the app's pages. init fixes the settings and the user
 * agent. loadUrl records a page-enter event, swaps the custom scheme for https, installs a fresh
 * MPAWebViewClient and exposes this object to page script as MPA. Page script calls back through
 * the JavascriptInterface methods, which forward to the shared MPAModel, the delegate, the
 * client's ajax queue or platform services. Native code pushes into the page with
 * evaluateJavascript: local DATACHANGE broadcasts become datachange events while the view is
 * attached, and exit, pause, paste and delete are routed through page script.
 */
package com.cymelin.cymelin_plugin.webview.mpa;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cymelin.cymelin_plugin.WXShare;
import com.cymelin.cymelin_plugin.webview.utils.CalendarUtil;
import com.cymelin.cymelin_plugin.webview.utils.Util;
import com.taobao.Env;
import com.taobao.LangUtils;
import com.taobao.flutter.utplugin.UtPlugin;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MPAWebView extends WebView {

    /**
     * Static and shared by every instance: init gives each new view the next value, starting at 1,
     * so the first view gets 1 and the second gets 2. The temporary view built in clearCache also
     * takes a value.
     */
    private static int IDCounter = 1;

    /**
     * Set once in init from IDCounter and only read back through getMyID.
     */
    private int myID;

    // 为true时退出不经过页面确认
    private boolean external = false;

    private int channelId;

    private OnScrollChangedCallback mOnScrollChangedCallback;

    /**
     * Replaced by a new instance on every loadUrl, so getMpaWebViewClient and _customAjax reach
     * the client of the latest load; it is null until the first loadUrl.
     */
    private MPAWebViewClient mpaWebViewClient;
    private MPAWebViewChromeClient mpaWebViewChromeClient;

    /**
     * Package-visible so MPAWebViewChromeClient can read it when a title arrives. While it is
     * null, the page's button, close, pageJump and title calls are dropped.
     */
    MPAWebViewDelegate delegate;

    private boolean ptr = false;

    // the main frame's page, as MPAWebViewClient.onPageStarted reports it
    volatile String pageUrl;

    public int getChannelId() {
        return channelId;
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }

    public int getMyID() {
        return myID;
    }

    /**
     * Keeps a reference and also registers the client with the WebView, so the field and the
     * active chrome client stay the same object.
     */
    public void setMpaWebViewChromeClient(MPAWebViewChromeClient mpaWebViewChromeClient) {
        this.mpaWebViewChromeClient = mpaWebViewChromeClient;
        setWebChromeClient(mpaWebViewChromeClient);
    }

    public boolean isPtr() {
        return ptr;
    }

    public MPAWebViewClient getMpaWebViewClient() {
        return mpaWebViewClient;
    }

    public void setDelegate(MPAWebViewDelegate delegate) {
        this.delegate = delegate;
    }

    public MPAWebView(Context context) {
        super(context);
        init();
    }

    public MPAWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MPAWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Injects the broadcast's data extra into page script as the detail of a datachange event. The
     * extra is pasted in unquoted, so it must be script literal text such as JSON: {"a":1} gives
     * detail {a:1}, and a missing extra formats as null.
     */
    private BroadcastReceiver br = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String data = intent.getStringExtra("data");
            evaluateJavascript(String.format("window.dispatchEvent(new CustomEvent('datachange', {detail:%s}))", data), null);
        }
    };

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered here and unregistered in onDetachedFromWindow, so the page receives
        // datachange events only while the view is in a window, and the receiver is not left
        // registered after detach.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(br, new IntentFilter("DATACHANGE"));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(br);
    }

    /**
     * Runs from every constructor, so each view gets the same settings and a fresh ID whichever
     * way it is built.
     */
    private void init() {
        Log.d(this.getClass().getSimpleName(), "init()");

        setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);

        WebSettings webSettings = getSettings();
        // Appends a marker to the platform user agent, giving the default agent followed by
        // MPA/1.0.0 CYMELIN/ and the app's version name.
        webSettings.setUserAgentString(webSettings.getUserAgentString() + " MPA"
                + "/" + "1.0.0" + " CYMELIN" + "/" + Env.I().getVersionName());
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);

        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        webSettings.setAllowContentAccess(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);

        // Pins text zoom at 100 percent so the system font size setting does not rescale page
        // text.
        webSettings.setTextZoom(100);

        webSettings.setSavePassword(false);

        // Mixed content mode exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            webSettings.setBlockNetworkImage(false);
        }

        myID = IDCounter++;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // On each touch-down the view scrolls one pixel down and straight back. The position ends
        // unchanged, but the scroll-change path runs before the touch is handled.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            int sy = getScrollY();
            scrollTo(getScrollX(), getScrollY() + 1);
            scrollTo(getScrollX(), sy);
        }
        return super.onTouchEvent(event);
    }

    // 删除cookie
    public  static void  removeCookie(){
        // Clears session cookies, then all cookies, then the shared MPAModel state, so later pages
        // start with no cookies and no stored values.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeSessionCookie();
        cookieManager.removeAllCookie();
        MPAModel.getInstance().clear();
    }


    /**
     * Shared by all views: _nextId returns 101 first, then 102. The atomic increment keeps the
     * values unique even when several views call it from their script threads.
     */
    private static AtomicInteger nextId = new AtomicInteger(100);
    
    @JavascriptInterface
    public int _nextId() {
		return nextId.addAndGet(1);
    }

    @JavascriptInterface
    public void _customAjax(String url, String body) {
        // Page script can only reach this after loadUrl has registered the MPA interface, and
        // loadUrl sets the client before that, so a client is in place by then.
        mpaWebViewClient.addAjaxRequest(url, body);
    }

    @JavascriptInterface
    public void _notify(String type, String message, boolean success) {
        Object data;
        // The first character tags the message. With 'J' the rest is JSON text, so J{"ok":1}
        // becomes a JSONObject; with any other tag, such as S, the rest stays a plain string. If
        // the JSON fails to parse, the error is reported and the rest is passed on as a string.
        if (message.startsWith("J")) {
            data = message.substring(1);
            try {
				data = new JSONObject((String)data);
			} catch (JSONException e) {
				LangUtils.reportError("bad notify", e);
			}
        } else {
            data = message.substring(1);
        }
        MPAModel.getInstance().notify(getContext(), type, data, success);
    }

    @JavascriptInterface
    public void _share(String message) throws JSONException {
        // The message must be JSON object text; otherwise JSONException is thrown before
        // WXShare.share runs.
        WXShare.share(getContext(), new JSONObject(message));
    }

    @JavascriptInterface
    public String _calendar(String body) {
        return CalendarUtil.insertCalendar(getContext(), body);
    }

    public static void clearCache(Context context) {
        // The WebView cache is shared across the app, so a throwaway view is enough to clear
        // cache, history and form data; it is destroyed right after. It runs init like any other
        // view and so consumes an ID.
        MPAWebView webView = new MPAWebView(context);
        webView.clearCache(true);
        webView.clearHistory();

        webView.clearFormData();
        webView.destroy();
    }

    @JavascriptInterface
    public String _getVariable(String key) {
        // Returns the value stored under key in the shared MPAModel, in the form
        // MPAModel.jsValueEvaluatable produces for page script.
        return MPAModel.jsValueEvaluatable(MPAModel.getInstance().get(key));
    }

    @JavascriptInterface
    public String clipboard()
    {
        // only the app's own pages (bundled h5 or the env's server) may read the clipboard
        String page = String.valueOf(pageUrl);
        // pageUrl is null before the first page starts. String.valueOf turns that into the text
        // null, which matches neither prefix, so the call returns an empty string.
        if (!page.startsWith("https://h5/") && !page.startsWith(Env.I().getServerUrlPrefix() + "/")) {
            return "";
        }
    	return Util.getClipboardText(this.getContext());
    }

    @JavascriptInterface
    public void ptr(boolean result) {
        Log.d("ptr", "ptr---->" + result);
    }

    @JavascriptInterface
    public void ut(String eventId) {
    }

    @JavascriptInterface
    public void ut(String eventId, String map) {
    }

    @JavascriptInterface
    public void ut(String eventId, String map, int delay) {
    }

	@JavascriptInterface
    public void button(String text, String icon, String event) {
        // Called from page script; ignored when no delegate is set.
        if (null != delegate){
            delegate.onDefineButton(text, icon, event);
        }
    }

    /**
     * Exit action held from the latest confirmExit until the page calls _doExit. It is null before
     * any confirmExit, so an early _doExit does nothing.
     */
    private Runnable doExit = null;

    public void confirmExit(Runnable doExit) {
        this.doExit = doExit;
        // With external set, the page is not asked. Otherwise the page decides: if it defines no
        // window.confirmExit, or that function returns true, it calls MPA._doExit, which runs the
        // stored action; if it returns false, nothing runs.
        if (external) {
            doExit.run();
        } else {
            evaluateJavascript("if(!window.confirmExit || window.confirmExit()) {MPA._doExit()}", null);
        }
    }

    @JavascriptInterface
    public void _doExit() {
        // Reads the field once into a local, so the null check and the run use the same value even
        // if confirmExit replaces it meanwhile. This method is entered from the script bridge
        // thread.
        Runnable doExit = this.doExit;
        if (null != doExit) {
            doExit.run();
        }
    }

    @JavascriptInterface
    public void close() {
        if (null == delegate){
            return;
        }

        // Script bridge calls do not arrive on the UI thread, so willClose is posted to the view's
        // message queue.
        post(new Runnable() {
            @Override
            public void run() {
                delegate.willClose();
            }
        });
    }

    @JavascriptInterface
    public void pageJump(){
        if (null != delegate){
            delegate.onPageJump();
        }
    }

    /**
     * Replacement table read by charFilter, indexed by a character's offset from '⼀'. Its length
     * decides which characters are replaced.
     */
    final static public char KangxiRadicals[] = {
            '\u4e00', '|', '\u3001', '\u4e3f', '\u4e59', 'J', '\u4e8c', '\u4ea0',
            '\u4eba', '\u513f', '\u5165', '\u516b', '\u5182', '\u5196', '\u51ab', '\u51e0', '\u51f5', '\u5200',
            '\u529b', '\u52f9', '\u5315', '\u531a', '\u5338', '\u5341', '\u535c', '\u5369', '\u5382', '\u53b6',
            '\u53c8', '\u53e3', '\u53e3', '\u571f', '\u58eb', '\u5902', '\u5902', '\u5915', '\u5927', '\u5973',
            '\u5b50', '\u5b80', '\u5bf8', '\u5c0f', '\u5c24', '\u5c38', '\u5c71', '\u5c71', '\u5ddb', '\u5de5',
            '\u5df1', '\u5dfe', '\u5e7f', '\u5e7a', '\u5e7f', '\u5ef4', '\u5efe', '\u6208', '\u5f13', '\u5f50',
            '\u5f61', '\u5f73', '\u5fc3', '\u6208', '\u6237', '\u624b', '\u652f', '\u6534', '\u6587', '\u6597',
            '\u65a4', '\u65b9', '\u65e0', '\u65e5', '\u66f0', '\u6708', '\u6728', '\u6b20', '\u6b62', '\u6b79',
            '\u6bb3', '\u6bcb', '\u6bd4', '\u6bdb', '\u6c0f', '\u6c14', '\u6c34', '\u706b', '\u722a', '\u7236',
            '\u723b', '\u723f', '\u7247', '\u7259', '\u725b', '\u72ac', '\u7384', '\u7389', '\u74dc', '\u74e6',
            '\u7518', '\u751f', '\u7528', '\u7530', '\u758b', '\u7592', '\u7676', '\u767d', '\u76ae', '\u76bf',
            '\u76ee', '\u77db', '\u77e2', '\u77f3', '\u793a', '\u79b8', '\u79be', '\u7a74', '\u7acb', '\u7af9',
            '\u7c73', '\u7cfb', '\u7f36', '\u7f51', '\u7f8a', '\u7fbd', '\u8001', '\u800c', '\u8012', '\u8033',
            '\u807f', '\u8089', '\u81e3', '\u81ea', '\u81f3', '\u81fc', '\u820c', '\u821b', '\u821f', '\u826e',
            '\u8272', '\u8278', '\u864d', '\u866b', '\u8840', '\u884c', '\u8863', '\u897e', '\u898b', '\u89d2',
            '\u8a00', '\u8c37', '\u8c46', '\u8c55', '\u8c78', '\u8c9d', '\u8d64', '\u8d70', '\u8db3', '\u8eab',
            '\u8eca', '\u8f9b', '\u8fb0', '\u8fb5', '\u9091', '\u9149', '\u91c7', '\u91cc', '\u91d1', '\u9577',
            '\u9580', '\u961c', '\u96b6', '\u96b9', '\u96e8', '\u9752', '\u975e', '\u9762', '\u9769', '\u97cb',
            '\u97ed', '\u97f3', '\u9801', '\u98a8', '\u98d8', '\u98df', '\u9996', '\u9999', '\u99ac', '\u9aa8',
            '\u9ad8', '\u9adf', '\u9580', '\u9b2f', '\u9b32', '\u9b3c', '\u9b5a', '\u9ce5', '\u9e75', '\u9e7f',
            '\u9ea5', '\u9ebb', '\u9ec4', '\u9ecd', '\u9ed1', '\u51ff', '\u96fb', '\u9f0e', '\u8c37', '\u9f20',
            '\u9f38', '\u9f4a', '\u6b6f', '\u9f8d', '\u4e80', '\u4fde'
    };

    @JavascriptInterface
    public String charFilter(String source) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < source.length(); i++) {
            char ch = source.charAt(i);
            // pos is the offset of ch from the character '⼀'. A character below it gives a
            // negative pos, and one at or past the table's end gives a pos of at least the length;
            // both are copied unchanged. '⼀' itself gives pos 0 and becomes KangxiRadicals[0].
            int pos = (int)ch - (int)'⼀';
            if (pos >= 0 && pos < KangxiRadicals.length) {
                sb.append(KangxiRadicals[pos]);
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    @Override
    public void onPause() {
        super.onPause();
        // After the view is paused, calls the page's window.onPause if the page defines one; the
        // expression short-circuits when it is absent.
        evaluateJavascript("!window.onPause || window.onPause()", null);
    }

    /**
     * Only the first clip item is used, coerced to text. A missing clip, no items or empty text
     * does nothing.
     */
    public void paste() {
        ClipboardManager cmb = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData cd = cmb.getPrimaryClip();

        if (cd != null && cd.getItemCount() > 0) {
            final CharSequence pasteData = cd.getItemAt(0).coerceToText(getContext());
            if (pasteData.length() > 0) {
                MPAWebView.this.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            // The text is escaped for a double-quoted script
                                            // string, so quotes, backslashes and line breaks
                                            // cannot end the literal early. A quote in the
                                            // clipboard arrives in script as backslash-quote and
                                            // is inserted as a plain quote at the caret by
                                            // insertHTML.
                                            MPAWebView.this.evaluateJavascript(
                                                    "document.execCommand(\"insertHTML\", false, \"" +
                                                            StringEscapeUtils.escapeEcmaScript(pasteData.toString()) +
                                                            "\")", null);
                                        }
                });
            }
        }
    }

    @Override
    public InputConnection onCreateInputConnection(final EditorInfo outAttrs) {

        InputConnection ic = super.onCreateInputConnection(outAttrs);
        if (ic == null) {
            return null;
        }
        // Wraps the keyboard connection so delete and paste go through page script; the false flag
        // keeps the wrapper from being retargeted to another connection.
        return new InputConnectionWrapper(ic, false) {
            @Override
            public boolean sendKeyEvent(KeyEvent event) {

                // Delete key events are swallowed on both down and up, and a single delete is run
                // in the page on key-up, so one press deletes once.
                if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        MPAWebView.this.post(new Runnable() {
                            @Override
                            public void run() {
                                MPAWebView.this.evaluateJavascript("document.execCommand(\"delete\", false);", null);
                            }
                        });
                    }
                    return false;
                } else {
                    return super.sendKeyEvent(event);
                }
            }

            @Override
            public boolean performContextMenuAction(int id) {
                // The context-menu paste is replaced by paste(), which inserts the clipboard text
                // through script; the platform paste is not called.
                if (id == android.R.id.paste) {
                    paste();
                    return false;
                } else {
                    return super.performContextMenuAction(id);
                }
            }
        };
    }

    public void setOnScrollChangedCallback(OnScrollChangedCallback mOnScrollChangedCallback) {
        this.mOnScrollChangedCallback = mOnScrollChangedCallback;
    }

    // 页面滚动监听，区分滑动到底部、顶部和中间
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mOnScrollChangedCallback != null) {
            // Bottom is detected when the scaled content height and the visible bottom edge differ
            // by under one pixel: content height 2000 at scale 1.5 gives 3000, and a view 800 high
            // scrolled to 2200 also reaches 3000, so onPageEnd fires. Bottom is tested before top,
            // so content that exactly fits the view reports end rather than top.
            if (Math.abs(getContentHeight() * getScale() - (getHeight() + getScrollY())) < 1.0f) {//WebView滑动到底部
                mOnScrollChangedCallback.onPageEnd(l, t, oldl, oldt);
            } else if (getScrollY() == 0) {//WebView滑动到顶部
                mOnScrollChangedCallback.onPageTop(l, t, oldl, oldt);
            } else {//WebView中间
                mOnScrollChangedCallback.onScrollChanged(l, t, oldl, oldt);
            }
        }
    }

    public interface OnScrollChangedCallback {
        void onPageEnd(int l, int t, int oldl, int oldt);
        void onPageTop(int l, int t, int oldl, int oldt);
        void onScrollChanged(int l, int t, int oldl, int oldt);
    }

    @Override
    public void loadUrl(String url) {
        HashMap pageInfo = new HashMap<>();
                        /*打点-----------------------------*/
        if(StringUtils.isNoneBlank(url))
        {
            String[] parts=StringUtils.split(url,"?");

            pageInfo.put("pageId",parts[0]);
            pageInfo.put("pageName",parts[0]);
            if(parts.length>1)
            {
                Map<String, String> property=new HashMap<>();

                String[] pairs=parts[1].split("&");
                for(String pair:pairs)
                {
                    String[] kv=pair.split("=");
                    property.put(kv[0], kv.length > 1 ? kv[1] : "");
                }
                pageInfo.put("properties",property);
            }
        }

        //ut_plugin_enter_page
        UtPlugin.enterPage(pageInfo);
                            /*--------------------------------------*/


        String httpsUrl = url.replace("hupandaxue://", "https://");

        mpaWebViewClient = new MPAWebViewClient();
        setWebViewClient(mpaWebViewClient);
        addJavascriptInterface(this, "MPA");
        super.loadUrl(httpsUrl);
    }

    @Override
    public void destroy() {
        super.destroy();
    }

}
