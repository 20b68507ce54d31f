/* Stand-in for the Flutter engine: one engine per app run, started by BoostFlutterActivity. It
 * holds the application, the messenger and the platform view registry, hands each plugin its
 * registrar and tracks the current container activity. No Dart code runs here. */
package io.flutter.embedding.engine;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import io.flutter.embedding.engine.dart.DartMessenger;
import io.flutter.embedding.engine.platform.PlatformViewsRegistry;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.plugin.platform.PlatformViewRegistry;

import java.util.HashSet;
import java.util.Set;

public class FlutterEngine implements PluginRegistry {
    private static volatile FlutterEngine instance;

    private final Application application;
    private final DartMessenger messenger = new DartMessenger();
    private final PlatformViewsRegistry platformViewRegistry = new PlatformViewsRegistry();
    private final Set<String> pluginKeys = new HashSet<>();
    private volatile Activity currentActivity;

    public FlutterEngine(Application application) {
        this.application = application;
    }

    /** The engine that BoostFlutterActivity started, or null before. */
    public static FlutterEngine instance() {
        return instance;
    }

    /** Starts a new engine for the application; it becomes instance(). */
    public static FlutterEngine start(Application application) {
        instance = new FlutterEngine(application);
        return instance;
    }

    public Application application() {
        return application;
    }

    public DartMessenger messenger() {
        return messenger;
    }

    public PlatformViewsRegistry platformViewRegistry() {
        return platformViewRegistry;
    }

    /** The container most recently created or resumed and not destroyed, else null. */
    public Activity currentActivity() {
        return currentActivity;
    }

    public synchronized void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    /** Clears the current container if it is this activity. */
    public synchronized void clearCurrentActivity(Activity activity) {
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }

    @Override
    public synchronized Registrar registrarFor(String pluginKey) {
        if (!pluginKeys.add(pluginKey)) {
            throw new IllegalStateException("Plugin key " + pluginKey + " is already in use");
        }
        return new Registrar() {
            @Override
            public Activity activity() {
                return currentActivity;
            }

            @Override
            public Context context() {
                return application;
            }

            @Override
            public BinaryMessenger messenger() {
                return messenger;
            }

            @Override
            public PlatformViewRegistry platformViewRegistry() {
                return platformViewRegistry;
            }
        };
    }
}
