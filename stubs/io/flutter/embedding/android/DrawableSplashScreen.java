/* Stand-in for the Flutter engine: a splash screen showing one drawable. No Flutter frame is drawn
 * here, so the splash stays and the fade duration is not used. */
package io.flutter.embedding.android;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

public class DrawableSplashScreen implements SplashScreen {
    private final Drawable drawable;
    private final ImageView.ScaleType scaleType;

    public DrawableSplashScreen(Drawable drawable, ImageView.ScaleType scaleType, long crossfadeDurationMs) {
        this.drawable = drawable;
        this.scaleType = scaleType;
    }

    /** An ImageView with the drawable and the scale type. */
    public View createSplashView(Context context, Bundle savedInstanceState) {
        ImageView view = new ImageView(context);
        view.setImageDrawable(drawable);
        view.setScaleType(scaleType);
        return view;
    }
}
