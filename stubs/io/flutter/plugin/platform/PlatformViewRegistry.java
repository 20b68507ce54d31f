/* Stand-in for the Flutter engine: where plugins register their platform view factories
 * (implemented by io.flutter.embedding.engine.platform.PlatformViewsRegistry). */
package io.flutter.plugin.platform;

public interface PlatformViewRegistry {
    /** False when a factory is already registered for viewType. */
    boolean registerViewFactory(String viewType, PlatformViewFactory factory);
}
