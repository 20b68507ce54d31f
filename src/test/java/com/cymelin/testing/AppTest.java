package com.cymelin.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cymelin.app.activity.MainActivity;
import com.cymelin.cymelin_plugin.webview.mpa.MPAModel;
import com.taobao.Env;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartMessenger;
import io.flutter.embedding.engine.dart.MethodResult;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Base of the app's tests. Robolectric creates HPApplication (from the manifest) before each test,
 * and keeps static state between tests of one run: Env allows one createSinglton per process, so
 * it is forgotten after each test, and so are MPAModel's variables besides platform and version,
 * and LocalBroadcastManager, which holds the Application it was first asked with.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @After
    public void forgetProcessState() throws Exception {
        // Private field read by reflection. Removing from its keySet removes the entries from
        // MPAModel's own map.
        Field variables = MPAModel.class.getDeclaredField("variables");
        variables.setAccessible(true);
        ((Map<?, ?>) variables.get(MPAModel.getInstance())).keySet()
                .removeIf(key -> !"platform".equals(key) && !"version".equals(key));
        Field env = Env.class.getDeclaredField("instance");
        env.setAccessible(true);
        // The static field is set to null so the next test can create Env again.
        env.set(null, null);
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        // The singleton is dropped so the next test's Application is the one it holds.
        broadcasts.set(null, null);
    }

    /** Starts the launcher MainActivity as a device does; the engine and plugins start with it. */
    protected static ActivityController<MainActivity> startMain() {
        // setup() runs create, start, postCreate and resume, and makes the activity visible.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    protected static DartMessenger dart() {
        return FlutterEngine.instance().messenger();
    }

    /** The Dart side calls a method channel; the main looper then runs what was posted. */
    protected static MethodResult call(String channel, String method, Object arguments) {
        MethodResult result = dart().invokeMethod(channel, method, arguments);
        // Answers posted to the main looper run here. Answers from request threads need a further
        // wait (see await).
        idle();
        return result;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
