/* Stand-in for the Flutter engine: the messenger between the Dart side and the plugins. The
 * channels keep their handlers here by name; the Dart-side player (start class, tests) calls them
 * by name with plain Java objects. */
package io.flutter.embedding.engine.dart;

import android.util.Log;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

public class DartMessenger implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new ConcurrentHashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new ConcurrentHashMap<>();
    private final Map<String, EventStream> activeStreams = new ConcurrentHashMap<>();

    /** Called by MethodChannel; null removes the channel. */
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            methodHandlers.remove(channel);
        } else {
            methodHandlers.put(channel, handler);
        }
    }

    /** Called by EventChannel; null removes the channel. */
    public void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        if (handler == null) {
            streamHandlers.remove(channel);
        } else {
            streamHandlers.put(channel, handler);
        }
    }

    /** The method and event channel names registered. */
    public Set<String> channelNames() {
        Set<String> names = new TreeSet<>(methodHandlers.keySet());
        names.addAll(streamHandlers.keySet());
        return names;
    }

    /**
     * Calls the channel's handler on this thread. The result may be answered later from another
     * thread (see MethodResult.await). A handler that throws answers error "error", as the engine
     * does.
     */
    public MethodResult invokeMethod(String channel, String method, Object arguments) {
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            throw new IllegalStateException("No method channel " + channel);
        }
        MethodResult result = new MethodResult();
        try {
            handler.onMethodCall(new MethodCall(method, arguments), result);
        } catch (RuntimeException e) {
            Log.e("DartMessenger", channel + "#" + method + " failed", e);
            if (!result.isAnswered()) {
                result.error("error", e.getMessage(), Log.getStackTraceString(e));
            }
        }
        return result;
    }

    /** Starts listening; a stream still active on the channel is cancelled first. */
    public EventStream listen(String channel, Object arguments) {
        EventChannel.StreamHandler handler = streamHandler(channel);
        EventStream old = activeStreams.remove(channel);
        if (old != null) {
            old.end();
            handler.onCancel(null);
        }
        final EventStream stream = new EventStream();
        activeStreams.put(channel, stream);
        // If onListen throws, it reaches the caller and the stream stays active; Flutter answers
        // an error and drops it.
        handler.onListen(arguments, stream::add);
        return stream;
    }

    /** Ends the active stream (later events are dropped) and calls onCancel. */
    public void cancel(String channel, Object arguments) {
        EventChannel.StreamHandler handler = streamHandler(channel);
        EventStream old = activeStreams.remove(channel);
        if (old != null) {
            old.end();
        }
        // Runs even with no active stream; Flutter then answers an error and skips onCancel.
        handler.onCancel(arguments);
    }

    private EventChannel.StreamHandler streamHandler(String channel) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) {
            throw new IllegalStateException("No event channel " + channel);
        }
        return handler;
    }
}
