/* Stand-in for the Flutter engine: only the render mode type is used (nothing renders here). */
package io.flutter.embedding.android;

public class FlutterView {
    /**
     * Only texture here; Flutter also has surface.
     */
    public enum RenderMode { texture }
}
