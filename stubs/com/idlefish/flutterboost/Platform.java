/* Stand-in for FlutterBoost: the settings FlutterBoost was started with; it keeps the app's router
 * so the Dart-side player can open native containers through it. */
package com.idlefish.flutterboost;

import android.app.Application;
import android.content.Context;

import com.idlefish.flutterboost.interfaces.INativeRouter;

import io.flutter.embedding.android.FlutterView;

import java.util.Map;

public class Platform {
    private final Application application;
    private final INativeRouter router;
    private final boolean debug;
    private final int whenEngineStart;
    private final FlutterView.RenderMode renderMode;

    Platform(Application application, INativeRouter router, boolean debug, int whenEngineStart,
             FlutterView.RenderMode renderMode) {
        this.application = application;
        this.router = router;
        this.debug = debug;
        this.whenEngineStart = whenEngineStart;
        this.renderMode = renderMode;
    }

    /** Hands on to the app's router, as a Dart page opening a native page does. */
    public boolean openContainer(Context context, String url, Map urlParams, int requestCode, Map exts) {
        return router.openContainer(context, url, urlParams, requestCode, exts);
    }

    public Application getApplication() {
        return application;
    }

    public INativeRouter getRouter() {
        return router;
    }

    public boolean isDebug() {
        return debug;
    }

    public int whenEngineStart() {
        return whenEngineStart;
    }

    public FlutterView.RenderMode renderMode() {
        return renderMode;
    }
}
