/*
 * Holds lowercase HTTP header names and content-type strings, along with a lookup that maps a
 * URL's file extension to a content type. contentType takes the extension that MimeTypeMap pulls
 * from the URL, lowercases it and looks it up in a fixed table. Fonts, zip and the types named by
 * the constants are covered; any other extension gives null.
 */
package com.cymelin.cymelin_plugin.webview.mpa;

import android.webkit.MimeTypeMap;

import java.util.HashMap;

public class MPASocketUtil {

    public static final String H_ACC     = "accept";
    public static final String H_CC      = "cache-control";
    public static final String H_HOST    = "host";
    public static final String H_NM      = "if-none-match";
    public static final String H_SC      = "set-cookie";
    public static final String H_UA      = "user-agent";
    public static final String H_CONN    = "connection";
    public static final String H_CE      = "content-encoding";
    public static final String H_ETAG    = "etag";
    public static final String H_CL      = "content-length";
    public static final String H_TE      = "transfer-encoding";
    public static final String H_CT      = "content-type";
    public static final String CT_CSS    = "text/css";
    public static final String CT_GIF    = "image/gif";
    public static final String CT_HTML   = "text/html";
    public static final String CT_JPG    = "image/jpeg";
    public static final String CT_JS     = "application/x-javascript";
    public static final String CT_JSON   = "application/json";
    public static final String CT_PNG    = "image/png";
    public static final String CT_SVG    = "image/svg+xml";
    public static final String CT_TXT    = "text/plain";
    public static final String CT_WEBP   = "image/webp";

    /**
     * Keys are lowercase; contentType lowercases the extension before lookup to match them.
     */
    private static final HashMap<String, String> MIME_MAP = new HashMap<String, String>();
    static {
        MIME_MAP.put("js",     CT_JS);
        MIME_MAP.put("html",   CT_HTML);
        MIME_MAP.put("htm",    CT_HTML);
        MIME_MAP.put("css",    CT_CSS);
        MIME_MAP.put("png",    CT_PNG);
        MIME_MAP.put("jpg",    CT_JPG);
        MIME_MAP.put("jpeg",   CT_JPG);
        MIME_MAP.put("webp",   CT_WEBP);
        MIME_MAP.put("svg",    CT_SVG);
        MIME_MAP.put("eot",    "application/vnd.ms-fontobject");
        MIME_MAP.put("gif",    CT_GIF);
        MIME_MAP.put("otf",    "application/font-otf");
        MIME_MAP.put("ttf",    "application/font-ttf");
        MIME_MAP.put("woff",   "application/font-woff");
        MIME_MAP.put("zip",    "application/zip");
    }

    public static String contentType(String url) {
        // The query and fragment are stripped before the extension is taken: a path ending in
        // /app.JS?v=2 gives "JS", which becomes js and maps to application/x-javascript. A URL
        // with no extension gives an empty string, which finds no entry and returns null.
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        return MIME_MAP.get(extension.toLowerCase());
    }
}
