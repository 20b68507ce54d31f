/* Stand-in for the Flutter engine: the events one listen of an event channel received, as the Dart
 * side sees them. Events may arrive from any thread; none after the stream ended. */
package io.flutter.embedding.engine.dart;

import java.util.ArrayList;
import java.util.List;

public class EventStream {
    private final List<Object> events = new ArrayList<>();
    private boolean ended;

    synchronized void add(Object event) {
        if (!ended) {
            events.add(event);
            notifyAll();
        }
    }

    synchronized void end() {
        ended = true;
    }

    /** A copy of the events so far. */
    public synchronized List<Object> events() {
        return new ArrayList<>(events);
    }

    /** Waits up to timeoutMs until at least n events arrived. */
    public synchronized boolean awaitCount(int n, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        long left = timeoutMs;
        while (events.size() < n && left > 0) {
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
            left = end - System.currentTimeMillis();
        }
        return events.size() >= n;
    }
}
