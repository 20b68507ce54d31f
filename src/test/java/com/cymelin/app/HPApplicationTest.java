/*
 * Checks what the app sets up at start: the splash image, the registered plugin channels, and a
 * server prefix built from the bundled online settings. It then stores a different env, clears
 * Env's singleton by reflection and reruns onCreate, so the stored env replaces the build's one.
 * The second test calls FlutterBoost's platform openContainer directly and reads the activity it
 * starts.
 */
package com.cymelin.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cymelin.app.activity.MainActivity;
import com.cymelin.testing.AppTest;
import com.idlefish.flutterboost.Platform;
import com.idlefish.flutterboost.FlutterBoost;
import com.idlefish.flutterboost.containers.BoostFlutterActivity;
import com.taobao.Env;
import com.taobao.SharedPrefsUtil;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** App start with its env, and FlutterBoost's router reaching HPApplication.openPageByUrl. */
public class HPApplicationTest extends AppTest {

    @Test
    public void startServesBuildEnvOrStoredEnvAndRegistersPlugins() throws Exception {
        MainActivity main = startMain().get();
        // The content frame's first child is the app's root, and that root's first child is the
        // splash ImageView.
        ViewGroup root = (ViewGroup) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        assertNotNull(((ImageView) root.getChildAt(0)).getDrawable());
        assertTrue(dart().channelNames().containsAll(Arrays.asList("cymelin_plugin", "cymelin_plugin/event",
                "alipay_pluginMain", "aplayer_plugin", "mtop_plugin", "ut_plugin")));
        // online.properties: serverUrlSchema://serverUrlDomain
        assertEquals("https://www.portal.example", call("cymelin_plugin", "getServerUrlPrefix", null).value());

        // A stored env wins over BUILD_ENV: "pre" has no bundled settings, so nothing of online's loads.
        Application app = RuntimeEnvironment.getApplication();
        // The env must be stored before the singleton is cleared and onCreate runs, because
        // onCreate reads it.
        SharedPrefsUtil.putValue(app, "CYMELIN_ENV", "env", "pre");
        Field instance = Env.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // With the static instance nulled, Env.I() during onCreate builds a new Env from the
        // stored "pre" instead of returning the one already loaded.
        instance.set(null, null);
        app.onCreate();
        assertNull(Env.I().getServerUrlDomain());
    }

    @Test
    public void boostRouterOpensContainerWithoutQueryOnlyFromActivity() {
        MainActivity main = startMain().get();
        Platform boost = FlutterBoost.instance().platform();
        Map<String, String> params = Collections.singletonMap("id", "7");
        // From an Activity the call succeeds and starts the container for result with request code
        // 9.
        assertTrue(boost.openContainer(main, "hupandaxue://course?id=7", params, 9, null));
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(9, opened.requestCode);
        assertEquals(BoostFlutterActivity.class.getName(), opened.intent.getComponent().getClassName());
        // The "?id=7" query is cut from the url; the values reach the container only through the
        // params extra.
        assertEquals("hupandaxue://course", opened.intent.getStringExtra("url"));
        assertEquals(params, opened.intent.getSerializableExtra("params"));
        // An Application context is not an Activity, so the same call answers false.
        assertFalse(boost.openContainer(RuntimeEnvironment.getApplication(), "hupandaxue://course", params, 9, null));
    }
}
