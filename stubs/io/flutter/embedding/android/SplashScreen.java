/* Stand-in for the Flutter engine: what a container shows until its Flutter page draws. */
package io.flutter.embedding.android;

public interface SplashScreen {
}
