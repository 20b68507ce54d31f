/*
 * A single-page WebView screen that loads the url from its launch intent under the intent's title,
 * then swaps in the page's own title once received. A tappable network mask covers the page while
 * there is no connection, and tapping reloads once the network is back. The back key closes the
 * whole screen instead of stepping back through page history.
 */
package com.cymelin.cymelin_plugin.webview.mpa;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.cymelin.cymelin_plugin.R;
import com.cymelin.cymelin_plugin.webview.utils.CheckNet;
import com.cymelin.cymelin_plugin.webview.utils.UtilToast;
import com.taobao.Env;
import com.zhy.autolayout.AutoRelativeLayout;

// 基础窗口
public class SafeBrowser extends AbstractWebViewContainer {

    private String mUrl;
    private String mTitle;

    private WebView webView;
    private TextView titleView;

    private AutoRelativeLayout netLayout;

    @Override
    protected WebView mWebView() {
        // Hands the base container its WebView; null until initUI has run.
        return webView;
    }

    protected void create(Bundle savedInstanceState) {

        // 获取启动页面的Intent
        Intent intent = getIntent();
        mUrl = intent.getStringExtra("url");
        mTitle = intent.getStringExtra("title");
        // With no url the layout is never inflated and the screen just closes.
        if (mUrl == null) {
            Log.d(getClass().getSimpleName(), "mUrl == null");
            finish();
            return;
        }

        setContentView(R.layout.safebrowser_activity);
        initUI();

    }

    private void initUI() {

        // 左上角返回
        findViewById(R.id.id_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 中间的title
        titleView = (TextView) findViewById(R.id.id_title);
        titleView.setText(mTitle);

        // WebView
        webView = (WebView) findViewById(R.id.id_webview);
        WebSettings settings = webView.getSettings();
        // setMixedContentMode exists from API 21; from there, HTTP resources on an HTTPS page are
        // blocked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        //开启JavaScript支持
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false); // 禁用文件访问
        settings.setSavePassword(false); // 禁用密码保存
        settings.setSupportMultipleWindows(true);
        settings.setUseWideViewPort(true); // 将图片调整到适合webview的大小
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

        settings.setMediaPlaybackRequiresUserGesture(false);

        // The user agent gets " MPA/1.0.0 CYMELIN/" plus the app version appended, so loaded pages
        // can detect this container.
        String userAgent = settings.getUserAgentString() + " MPA/1.0.0 CYMELIN/" + Env.I().getVersionName();
        settings.setUserAgentString(userAgent);

        // A plain WebViewClient keeps link navigation inside this WebView rather than handing it
        // to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new AbstractWebChromeClient(this) {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                // Once a page reports its title, it replaces the one passed in the intent.
                titleView.setText(title);
            }
        });

        webView.loadUrl(mUrl);

        netLayout = (AutoRelativeLayout) findViewById(R.id.network_mask);
        netLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mask only disappears when a reload is possible; otherwise it stays and a
                // toast asks the user to check the network.
                if(CheckNet.netAvailable(SafeBrowser.this)){
                    webView.reload();
                    netLayout.setVisibility(View.GONE);
                }else {
                    UtilToast.showToast(SafeBrowser.this,"当前网络不可用,请检查网络后重试!");
                }
            }
        });
    }

    protected void resume() {
        // On each resume the mask is shown or hidden to match current connectivity, without
        // reloading the page.
        if (CheckNet.netAvailable(this)) {
            netLayout.setVisibility(View.GONE);
        } else {
            netLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void pause() {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.finish();
            // Closes the screen on back even when the WebView has earlier pages in its history.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void stop() {

    }

}
