/* Stand-in for FlutterBoost: the container activity of a Flutter page. The first one created under
 * an application starts the engine and registers the app's plugins; each shows its splash view
 * (no Flutter page draws here). */
package com.idlefish.flutterboost.containers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import io.flutter.embedding.android.DrawableSplashScreen;
import io.flutter.embedding.android.SplashScreen;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.util.HashMap;
import java.util.Map;

public class BoostFlutterActivity extends Activity {

    public enum BackgroundMode { opaque }

    public static NewEngineIntentBuilder withNewEngine() {
        return new NewEngineIntentBuilder();
    }

    /** Builds the intent that opens a container for a page url. */
    public static class NewEngineIntentBuilder {
        private String url;
        private HashMap params;
        private BackgroundMode backgroundMode = BackgroundMode.opaque;

        public NewEngineIntentBuilder url(String url) {
            this.url = url;
            return this;
        }

        @SuppressWarnings("unchecked")
        public NewEngineIntentBuilder params(Map params) {
            this.params = params == null ? null : new HashMap(params);
            return this;
        }

        public NewEngineIntentBuilder backgroundMode(BackgroundMode backgroundMode) {
            this.backgroundMode = backgroundMode;
            return this;
        }

        public Intent build(Context context) {
            Intent intent = new Intent(context, BoostFlutterActivity.class);
            intent.putExtra("url", url);
            if (params != null) {
                intent.putExtra("params", params);
            }
            if (backgroundMode != null) {
                intent.putExtra("background_mode", backgroundMode.name());
            }
            return intent;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FlutterEngine engine = FlutterEngine.instance();
        // Robolectric makes a new Application per test while statics survive: a new one gets its
        // own engine.
        if (engine == null || engine.application() != getApplication()) {
            engine = FlutterEngine.start(getApplication());
            engine.setCurrentActivity(this);
            GeneratedPluginRegistrant.registerWith(engine);
        } else {
            engine.setCurrentActivity(this);
        }

        FrameLayout root = new FrameLayout(this);
        SplashScreen splash = provideSplashScreen();
        if (splash instanceof DrawableSplashScreen) {
            root.addView(((DrawableSplashScreen) splash).createSplashView(this, savedInstanceState),
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
        }
        setContentView(root);
    }

    @Override
    protected void onResume() {
        super.onResume();
        FlutterEngine engine = FlutterEngine.instance();
        if (engine != null) {
            engine.setCurrentActivity(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        FlutterEngine engine = FlutterEngine.instance();
        if (engine != null) {
            engine.clearCurrentActivity(this);
        }
    }

    /** The page url: the intent's "url" extra. */
    public String getContainerUrl() {
        return getIntent().getStringExtra("url");
    }

    /** The page params: the intent's "params" extra, or null. */
    public Map getContainerUrlParams() {
        return (Map) getIntent().getSerializableExtra("params");
    }

    /** The view shown until the page draws; none by default. */
    public SplashScreen provideSplashScreen() {
        return null;
    }
}
