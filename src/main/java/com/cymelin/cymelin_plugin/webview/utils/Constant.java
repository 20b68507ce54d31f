package com.cymelin.cymelin_plugin.webview.utils;

/**
 * Switches shared by the H5 containers.
 */
public class Constant {

    /**
     * When true, BaseActivity runs the screens' lifecycle hooks inside try/catch and reports their
     * exceptions instead of crashing.
     */
    public static boolean isTryCatch = true;

    /**
     * When set, /cymelin.webapp/ files are fetched from this url prefix instead of the bundled
     * assets (for trying out pages without rebuilding the app). Null serves the bundled files.
     */
    public static String HTML_ZIP_PREFIX = null;
}
