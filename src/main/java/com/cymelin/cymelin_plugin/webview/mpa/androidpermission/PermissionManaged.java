package com.cymelin.cymelin_plugin.webview.mpa.androidpermission;

/**
 * Marker for screens whose runtime permission requests go through MPAPermissionMgr: such a screen
 * forwards onRequestPermissionsResult to MPAPermissionMgr.
 */
public interface PermissionManaged {
}
