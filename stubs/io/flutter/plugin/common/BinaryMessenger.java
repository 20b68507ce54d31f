/* Stand-in for the Flutter engine: the messenger type the channels are built on. The only
 * implementation is io.flutter.embedding.engine.dart.DartMessenger. */
package io.flutter.plugin.common;

public interface BinaryMessenger {
}
