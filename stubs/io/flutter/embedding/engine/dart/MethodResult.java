/* Stand-in for the Flutter engine: what a method call answered, as the Dart side receives it. It
 * may be answered from any thread, once. */
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.MethodChannel;

/**
 * Keeps the single answer to one call, which is a value, an error's code, message and details, or
 * not-implemented, so that a test can wait for it with await and read it back. A second answer
 * throws.
 */
public class MethodResult implements MethodChannel.Result {
    private boolean answered;
    private Object value;
    private String errorCode;
    private String errorMessage;
    private Object errorDetails;
    private boolean notImplemented;

    @Override
    public synchronized void success(Object result) {
        answer();
        value = result;
    }

    @Override
    public synchronized void error(String code, String message, Object details) {
        answer();
        errorCode = code;
        errorMessage = message;
        errorDetails = details;
    }

    @Override
    public synchronized void notImplemented() {
        answer();
        notImplemented = true;
    }

    private void answer() {
        // The engine refuses a second reply to one call.
        if (answered) {
            throw new IllegalStateException("Reply already submitted");
        }
        answered = true;
        notifyAll();
    }

    /** Waits up to timeoutMs for an answer; true once answered. */
    public synchronized boolean await(long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        long left = timeoutMs;
        while (!answered && left > 0) {
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
            left = end - System.currentTimeMillis();
        }
        return answered;
    }

    public synchronized boolean isAnswered() {
        return answered;
    }

    public synchronized Object value() {
        return value;
    }

    public synchronized String errorCode() {
        return errorCode;
    }

    public synchronized String errorMessage() {
        return errorMessage;
    }

    public synchronized Object errorDetails() {
        return errorDetails;
    }

    public synchronized boolean isNotImplemented() {
        return notImplemented;
    }

    @Override
    public synchronized String toString() {
        if (!answered) {
            return "MethodResult(unanswered)";
        }
        if (notImplemented) {
            return "MethodResult(notImplemented)";
        }
        if (errorCode != null) {
            return "MethodResult(error " + errorCode + ": " + errorMessage + ")";
        }
        return "MethodResult(" + value + ")";
    }
}
