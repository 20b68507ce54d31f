/* Stand-in for the Flutter engine: the standard codec as a plain type (nothing is encoded). */
package io.flutter.plugin.common;

/**
 * Final here and encodes nothing; Flutter's class encodes values and can be subclassed.
 */
public final class StandardMessageCodec implements MessageCodec<Object> {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
