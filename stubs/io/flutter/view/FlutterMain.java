/* Stand-in for the Flutter engine: where the app's Flutter assets lie in the APK assets. */
package io.flutter.view;

public class FlutterMain {
    public static String getLookupKeyForAsset(String asset) {
        return "flutter_assets/" + asset;
    }
}
