/* Stand-in for FlutterBoost: the app's router that opens a container for a page url. */
package com.idlefish.flutterboost.interfaces;

import android.content.Context;

import java.util.Map;

public interface INativeRouter {
    boolean openContainer(Context context, String url, Map urlParams, int requestCode, Map exts);
}
