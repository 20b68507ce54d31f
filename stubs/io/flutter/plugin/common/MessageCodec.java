/* Stand-in for the Flutter engine: a codec type. Channels here pass Java objects directly, so
 * nothing is encoded. */
package io.flutter.plugin.common;

public interface MessageCodec<T> {
}
