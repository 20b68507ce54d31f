package com.cymelin.app;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cymelin.app.activity.MainActivity;
import com.cymelin.testing.AppTest;

import io.flutter.embedding.engine.FlutterEngine;

import java.util.TreeSet;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start: Robolectric, the host here, creates HPApplication (from the manifest) and then the
 * launcher MainActivity, as a device would. Prints what the screen shows and what the app
 * registered with the Flutter engine. Run: mvn -B -q test -Dtest=AppStart
 */
public class AppStart extends AppTest {

    @Test
    public void start() {
        // setup() runs create, start and resume, so the printed tree is what a resumed activity
        // holds.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FlutterEngine engine = FlutterEngine.instance();
        System.out.println("screen: " + activity.getClass().getSimpleName()
                + ", container url " + activity.getContainerUrl());
        print(activity.getWindow().getDecorView(), "  ");
        // Sorted so the output is the same on every run.
        System.out.println("channels: " + new TreeSet<>(engine.messenger().channelNames()));
        System.out.println("platform view types: " + new TreeSet<>(engine.platformViewRegistry().viewTypes()));
    }

    private static void print(View view, String indent) {
        // Skips an invisible view together with all of its children.
        if (view.getVisibility() != View.VISIBLE) return;
        String what = view.getClass().getSimpleName();
        // Only an ImageView that holds a drawable is annotated, which marks the splash image.
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            what += " showing " + ((ImageView) view).getDrawable().getClass().getSimpleName()
                    + " (splash " + ((ImageView) view).getScaleType() + ")";
        }
        System.out.println(indent + what + " " + view.getWidth() + "x" + view.getHeight());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Depth first, with two more spaces per level.
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
        }
    }
}
