/*
 * Builds the Flutter platform views that host an MPAWebView, with creation arguments decoded by
 * StandardMessageCodec. Each view gets a chrome client and, when the host activity implements
 * MPAWebViewDelegate, that activity as its delegate. It is also tagged with the Flutter view id.
 * The returned PlatformView hands out that web view and destroys it on dispose.
 */
package com.cymelin.cymelin_plugin.webview;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.cymelin.cymelin_plugin.webview.mpa.MPAWebView;
import com.cymelin.cymelin_plugin.webview.mpa.MPAWebViewChromeClient;
import com.cymelin.cymelin_plugin.webview.mpa.MPAWebViewDelegate;

import io.flutter.plugin.common.PluginRegistry;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;

public class WebViewPlatformViewFactory extends PlatformViewFactory {
    private PluginRegistry.Registrar mRegistrar;

    public WebViewPlatformViewFactory(PluginRegistry.Registrar registrar) {
        super(StandardMessageCodec.INSTANCE);
        mRegistrar = registrar;
    }

    @Override
    public PlatformView create(Context context, int id, Object args) {
        // The arguments must be a non-null map; a null value fails at the containsKey call below.
        Map<String, Object> creationParams = (Map<String, Object>) args;
        final MPAWebView webView = new MPAWebView(context);
        webView.setMpaWebViewChromeClient(new MPAWebViewChromeClient(null, mRegistrar.activity()));

        if (mRegistrar.activity() instanceof MPAWebViewDelegate) {
            webView.setDelegate((MPAWebViewDelegate) mRegistrar.activity());
        }
        // Storing the view id lets dispose tell whether this web view still belongs to the same
        // id.
        webView.setChannelId(id);

        Log.i("PlatformView", "id---->" + id);
        if (creationParams.containsKey("url")) {
            String url = (String) creationParams.get("url");
            Log.i("PlatformView", "url---->" + url);
            // A missing or empty "url" leaves the view blank instead of loading anything.
            if (!TextUtils.isEmpty(url)) {
                webView.loadUrl(url);
            }
        }

        return new PlatformView() {
            @Override
            public View getView() {
                return webView;
            }

            @Override
            public void dispose() {
                Log.i("PlatformView", "dispose-id---->" + id);
                // 只销毁仍属于该id的webview
                if (id == webView.getChannelId()) {
                    webView.destroy();
                }
            }
        };
    }
}
