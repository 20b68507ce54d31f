package com.cymelin.cymelin_plugin.webview.utils;

/**
 * A one-shot answer, e.g. the outcome of a permission request.
 */
public interface Callback<T> {
    /**
     * MPAPermissionMgr calls it once per request, sometimes before requestPermission returns.
     */
    void call(T t);
}
