/*
 * A WebResourceResponse whose status code and reason phrase come from its own fields through the
 * overridden getters. One constructor gives a bodiless error reply; the other takes full details.
 */
package com.cymelin.cymelin_plugin.webview.mpa;

import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

// 响应的Hack
public class WebResourceResponseHack extends WebResourceResponse {

    private int mStatusCode;
    private String mReasonPhrase;

    /**
     * Error form: an empty UTF-8 JSON body, empty reason phrase and no headers, carrying only the
     * given status, e.g. 404.
     */
    public WebResourceResponseHack(int errorStatusCode) {
        super("application/json", "UTF-8", new ByteArrayInputStream(new byte[0]));
        this.mStatusCode = errorStatusCode;
        this.mReasonPhrase = "";

        Map<String, String> headers = new HashMap<>();
        setResponseHeaders(headers);
    }

    /**
     * Full form: MIME type, encoding, body stream and headers go to the superclass; the status and
     * reason are kept here.
     */
    public WebResourceResponseHack(String mimeType, String encoding, int statusCode, String reasonPhrase, Map<String, String> responseHeaders, InputStream data) {
        super(mimeType, encoding, data);
        this.mStatusCode = statusCode;
        this.mReasonPhrase = reasonPhrase;

        setResponseHeaders(responseHeaders);
    }

    @Override
    public int getStatusCode() {
        return mStatusCode;
    }

    @Override
    public String getReasonPhrase() {
        return mReasonPhrase;
    }

}
