package com.cymelin.cymelin_plugin.webview.utils.okhttp;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * The one OkHttpClient shared by the H5 containers (the proxy of MPAWebViewClient and the PDF
 * download), so they share its connection pool. It keeps no cookies: callers set the cookie
 * header themselves.
 */
public class MyOkHttp {

    private static OkHttpClient client;

    /**
     * Built on the first call only. Synchronized so two threads never build two clients. The
     * timeouts here apply to every caller.
     */
    public static synchronized OkHttpClient getOkHttpClient() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .build();
        }
        return client;
    }
}
