/* Stand-in for the Flutter engine: a method channel; its handler is kept on the messenger under
 * the channel's name. */
package io.flutter.plugin.common;

import io.flutter.embedding.engine.dart.DartMessenger;

public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    /**
     * Works only on a DartMessenger; Flutter's accepts any messenger.
     */
    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** A null handler removes the channel. */
    public void setMethodCallHandler(MethodCallHandler handler) {
        ((DartMessenger) messenger).setMethodCallHandler(name, handler);
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
