/* Stand-in for the Flutter engine: an event channel; its handler is kept on the messenger under
 * the channel's name. */
package io.flutter.plugin.common;

import io.flutter.embedding.engine.dart.DartMessenger;

public class EventChannel {
    private final BinaryMessenger messenger;
    private final String name;

    /**
     * Works only on a DartMessenger; Flutter's accepts any messenger.
     */
    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** A null handler removes the channel. */
    public void setStreamHandler(StreamHandler handler) {
        ((DartMessenger) messenger).setStreamHandler(name, handler);
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    public interface EventSink {
        void success(Object event);
    }
}
