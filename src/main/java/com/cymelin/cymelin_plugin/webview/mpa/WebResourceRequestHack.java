/*
 * Wraps a WebView resource request to carry a request body string, which WebResourceRequest itself
 * does not expose. Every interface getter delegates to the wrapped request.
 */
package com.cymelin.cymelin_plugin.webview.mpa;

import android.net.Uri;
import android.os.Build;
import android.webkit.WebResourceRequest;

import java.util.Map;

// 请求的Hack
public class WebResourceRequestHack implements WebResourceRequest {

    private WebResourceRequest peer;

    private String body;

    public WebResourceRequestHack(WebResourceRequest peer, String body) {
        this.peer = peer;
        this.body = body;
    }

    @Override
    public Uri getUrl() {
        return peer.getUrl();
    }


    @Override
    public boolean isForMainFrame() {
        return peer.isForMainFrame();
    }

    @Override
    public boolean isRedirect() {
        // WebResourceRequest.isRedirect exists only from API 24; on older versions false is
        // reported instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return peer.isRedirect();
        }

        return false;
    }

    @Override
    public boolean hasGesture() {
        return peer.hasGesture();
    }

    @Override
    public String getMethod() {
        return peer.getMethod();
    }

    @Override
    public Map<String, String> getRequestHeaders() {
        return peer.getRequestHeaders();
    }

    /**
     * The body passed at construction, returned unchanged.
     */
    public String getBody() {
        return body;
    }

}
