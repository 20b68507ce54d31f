/*
 * Declares the callbacks a screen hosting these web pages must implement, beyond
 * PermissionManaged: button definition, page jump, title change and close.
 */
package com.cymelin.cymelin_plugin.webview.mpa;

import com.cymelin.cymelin_plugin.webview.mpa.androidpermission.PermissionManaged;

public interface MPAWebViewDelegate extends PermissionManaged {
    void onDefineButton(String type, String title, String tag);
    void onPageJump();
    void onTitleChanged(String title);
    void willClose();
}
