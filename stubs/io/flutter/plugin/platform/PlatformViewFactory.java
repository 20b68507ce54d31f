/* Stand-in for the Flutter engine: makes platform views of one type. Creation args arrive as plain
 * Java objects, so the codec is not used. */
package io.flutter.plugin.platform;

import android.content.Context;

import io.flutter.plugin.common.MessageCodec;

public abstract class PlatformViewFactory {
    /**
     * Drops the codec; Flutter's factory keeps it and returns it from getCreateArgsCodec.
     */
    public PlatformViewFactory(MessageCodec<Object> createArgsCodec) {
    }

    public abstract PlatformView create(Context context, int viewId, Object args);
}
