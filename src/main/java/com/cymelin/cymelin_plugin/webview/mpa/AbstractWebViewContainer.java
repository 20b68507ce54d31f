package com.cymelin.cymelin_plugin.webview.mpa;

import android.app.Activity;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Base of the screens that host one WebView: subclasses hand it out through mWebView(), and the
 * container tears it down when the screen is destroyed.
 */
public abstract class AbstractWebViewContainer extends BaseActivity {

    /**
     * The screen's WebView, or null when it was never built or has already been released.
     */
    protected abstract WebView mWebView();

    @Override
    public void destroy() {
        WebView webView = mWebView();
        // A null view (never built, or already released) leaves nothing to tear down.
        if (webView == null) {
            return;
        }
        // Stops the page, detaches the view so the window no longer holds it, then frees it.
        webView.stopLoading();
        ViewParent parent = webView.getParent();
        // A view that was never attached has no parent and is destroyed as it is.
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(webView);
        }
        // Last step: the view is out of the window hierarchy before it is destroyed.
        webView.destroy();
    }

    /**
     * Chrome client tied to the container screen; mActivity is null when the WebView lives
     * outside a container (e.g. a Flutter platform view).
     */
    public static abstract class AbstractWebChromeClient extends WebChromeClient {

        protected Activity mActivity;

        public AbstractWebChromeClient(AbstractWebViewContainer container) {
            // The container itself is the activity; a null container leaves mActivity null.
            mActivity = container;
        }
    }
}
