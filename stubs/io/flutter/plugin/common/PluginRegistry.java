/* Stand-in for the Flutter engine: hands each plugin its registrar (implemented by the engine). */
package io.flutter.plugin.common;

import android.app.Activity;
import android.content.Context;

import io.flutter.plugin.platform.PlatformViewRegistry;

public interface PluginRegistry {
    Registrar registrarFor(String pluginKey);

    interface Registrar {
        /** The current container activity, or null when none is alive. */
        Activity activity();

        /** The application. */
        Context context();

        BinaryMessenger messenger();

        PlatformViewRegistry platformViewRegistry();
    }
}
