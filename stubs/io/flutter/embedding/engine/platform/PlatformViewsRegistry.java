/* Stand-in for the Flutter engine: keeps the platform view factories by type, so the Dart-side
 * player can create a view of a registered type with its creation args. */
package io.flutter.embedding.engine.platform;

import android.content.Context;

import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;
import io.flutter.plugin.platform.PlatformViewRegistry;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

public class PlatformViewsRegistry implements PlatformViewRegistry {
    private final Map<String, PlatformViewFactory> factories = new ConcurrentHashMap<>();

    @Override
    public boolean registerViewFactory(String viewType, PlatformViewFactory factory) {
        return factories.putIfAbsent(viewType, factory) == null;
    }

    public Set<String> viewTypes() {
        return new TreeSet<>(factories.keySet());
    }

    /** Calls the factory's create; the answer may be null when the factory makes no view. */
    public PlatformView create(String viewType, Context context, int viewId, Object args) {
        PlatformViewFactory factory = factories.get(viewType);
        if (factory == null) {
            throw new IllegalStateException("No platform view type " + viewType);
        }
        return factory.create(context, viewId, args);
    }
}
