/*
 * Calls the cymelin_plugin channel as the Dart side would and checks the platform side effects.
 * These cover SDK start-up and env mode, the session state that login writes and logout clears,
 * the update query, set, get and notify with their events and page JavaScript, the signature
 * query, and the HPWVWebView platform view. Each test starts the main activity first, and the
 * @After step puts back MPAModel's platform and version values because logout clears them.
 */
package com.cymelin.cymelin_plugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.view.ViewGroup;
import android.webkit.CookieManager;

import com.alibaba.analytics.AnalyticsMgr;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.motu.crashreporter.MotuCrashReporter;
import com.cymelin.app.BuildConfig;
import com.cymelin.app.activity.MainActivity;
import com.cymelin.cymelin_plugin.webview.mpa.MPAModel;
import com.cymelin.cymelin_plugin.webview.mpa.MPAWebView;
import com.cymelin.cymelin_plugin.webview.utils.CalendarUtil;
import com.cymelin.testing.AppTest;
import com.idlefish.flutterboost.containers.BoostFlutterActivity;
import com.taobao.Env;
import com.taobao.SharedPrefsUtil;
import com.taobao.agoo.TaobaoRegister;
import com.taobao.update.UpdateManager;
import com.taobao.update.datasource.local.UpdateInfo;
import com.taobao.update.datasource.local.UpdateLocalDataStore;
import com.taobao.wireless.security.sdk.SecurityGuardManager;
import com.ut.mini.UTAnalytics;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.EventStream;
import io.flutter.plugin.platform.PlatformView;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import mtopsdk.mtop.domain.EnvModeEnum;
import mtopsdk.mtop.global.MtopConfig;
import mtopsdk.mtop.intf.Mtop;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The `cymelin_plugin` channel as the Dart side calls it, its event channel and HPWVWebView. */
public class CymelinPluginTest extends AppTest {
    static final String CH = "cymelin_plugin";

    Application app;
    MainActivity main;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        // The main activity is the context for the platform views below.
        main = startMain().get();
    }

    /** logout clears all of MPAModel; later tests expect its platform and version back. */
    @After
    public void restoreModel() {
        MPAModel.getInstance().setVariable("platform", "Android");
        MPAModel.getInstance().setVariable("version", BuildConfig.VERSION_NAME);
    }

    /**
     * Builds the key/value map that set, get and notify expect; get passes a null value.
     */
    static Map<String, Object> kv(String key, Object value) {
        Map<String, Object> args = new HashMap<>();
        args.put("key", key);
        args.put("value", value);
        return args;
    }

    static Object callValue(String method, Object args) {
        return call(CH, method, args).value();
    }

    @Test
    public void initSDKAfterUserAgreeStartsTheSdksFromEnv() throws Exception {
        // With isInit reset, the later assertion shows that this call started analytics.
        AnalyticsMgr.isInit = false;
        Field appKey = Env.class.getDeclaredField("appkeyAndroid");
        appKey.setAccessible(true);
        // A fresh key on each run makes the app key check prove this call passed it on.
        appKey.set(Env.I(), "key-" + System.nanoTime());
        assertEquals("success", callValue("initSDKAfterUserAgree", null));
        assertEquals(Env.I().getAppkeyAndroid(), TaobaoRegister.getAppKey());
        assertSame(app, SecurityGuardManager.getInitializer().getContext());
        assertTrue(AnalyticsMgr.isInit);
        assertSame(app, MotuCrashReporter.getInstance().getContext());
        assertSame(app, UpdateManager.getInstance().getConfig().getApplication());
        MtopConfig mtop = Mtop.getMtopInstance("INNER").getMtopConfig();
        // The default wsgConfIndex gives ONLINE.
        assertEquals(EnvModeEnum.ONLINE, mtop.envMode);

        // wsgConfIndex picks the mtop env mode: 1 PREPARE, 2 TEST, anything else ONLINE.
        Field index = Env.class.getDeclaredField("wsgConfIndex");
        index.setAccessible(true);
        EnvModeEnum[] modes = {EnvModeEnum.PREPARE, EnvModeEnum.TEST, EnvModeEnum.ONLINE};
        // i = 1 gives PREPARE, 2 gives TEST, and 3 gives ONLINE through the fallback. The config
        // fetched above is read again each time, so the same object is updated.
        for (int i = 1; i <= 3; i++) {
            index.set(Env.I(), i);
            callValue("initSDKAfterUserAgree", null);
            assertEquals(modes[i - 1], mtop.envMode);
        }
    }

    @Test
    public void loginSetsEverySessionPartAndLogoutUndoesThem() {
        // The SDKs are started first, so login is checked against their state.
        callValue("initSDKAfterUserAgree", null);
        // The stored switch must be copied into MPAModel by login and cleared from it by logout.
        SharedPrefsUtil.putValue(app, CalendarUtil.SWITCH_PREFS, CalendarUtil.SWITCH_KEY, "on");
        Map<String, Object> user = new HashMap<>();
        user.put("sid", "s-1");
        user.put("uid", "u-1");
        user.put("role", "student");
        user.put("name", "Ann");
        assertEquals("success", callValue("login", user));
        MtopConfig mtop = Mtop.getMtopInstance("INNER").getMtopConfig();
        assertEquals("s-1", mtop.sid);
        assertEquals("u-1", mtop.uid);
        // get reads user.id from the uid and user.userName from the name.
        assertEquals("u-1", callValue("get", kv("user.id", null)));
        assertEquals("Ann", callValue("get", kv("user.userName", null)));
        assertEquals("on", MPAModel.getInstance().get(CalendarUtil.SWITCH_VARIABLE));
        assertEquals("s-1", SharedPrefsUtil.getValue(app, "CYMELIN_SID", "sid", ""));
        // The session cookie for the server domain is "sid=" plus the sid.
        assertEquals("sid=s-1", CookieManager.getInstance().getCookie("https://www.portal.example"));
        assertEquals("u-1", TaobaoRegister.getAlias());
        assertEquals("Ann", UTAnalytics.getInstance().getUserNick());
        assertEquals("u-1", UTAnalytics.getInstance().getUserId());
        assertEquals("u-1", MotuCrashReporter.getInstance().getUserNick());

        assertEquals("success", callValue("logout", null));
        assertNull(mtop.sid);
        assertNull(mtop.uid);
        assertFalse(MPAModel.getInstance().isLogin());
        assertNull(MPAModel.getInstance().get(CalendarUtil.SWITCH_VARIABLE));
        // The stored sid is set to an empty string rather than removed, since a removed key would
        // return the null default.
        assertEquals("", SharedPrefsUtil.getValue(app, "CYMELIN_SID", "sid", null));
        assertNull(CookieManager.getInstance().getCookie("https://www.portal.example"));
        assertNull(TaobaoRegister.getAlias());
        assertNull(UTAnalytics.getInstance().getUserId());
    }

    @Test
    public void updateAnswersStoredMainEntryElseEmpty() {
        UpdateLocalDataStore store = UpdateLocalDataStore.getInstance(app);
        // With no stored data, update answers an empty string.
        store.setData(null);
        assertEquals("", callValue("update", null));
        UpdateInfo info = new UpdateInfo();
        info.updateList = new HashMap<>();
        info.updateList.put("patch", Collections.singletonMap("version", "1"));
        store.setData(info);
        // The store is shared across tests, so finally resets it.
        try {
            // A patch entry alone still answers an empty string.
            assertEquals("", callValue("update", null));
            info.updateList.put("main", Collections.singletonMap("version", "4.14.0"));
            // With a main entry, update answers it as a JSONObject, here with version 4.14.0.
            assertEquals("4.14.0", ((JSONObject) callValue("update", null)).getString("version"));
        } finally {
            store.setData(null);
        }
    }

    @Test
    public void setGetNotifyAndDataChangeReachDartAndPages() {
        // set answers the previous value: null the first time, then "v1".
        assertNull(callValue("set", kv("k", "v1")));
        assertEquals("v1", callValue("set", kv("k", "v2")));
        assertEquals("v2", callValue("get", kv("k", null)));

        EventStream events = dart().listen(CH + "/event", null);
        // The page is attached to the content view so it can receive notify's JavaScript.
        MPAWebView page = (MPAWebView) FlutterEngine.instance().platformViewRegistry()
                .create("HPWVWebView", main, 1, Collections.singletonMap("url", "https://h5/p.html")).getView();
        ((ViewGroup) main.findViewById(android.R.id.content)).addView(page);
        // notify answers the value previously stored under the key, here "v2". The key "k"
        // produces no event.
        assertEquals("v2", callValue("notify", kv("k", "x")));
        callValue("notify", kv("lake_activity_submit", "1"));
        callValue("notify", kv("question_submitted", "1"));
        // Only these two keys reach Dart, each as a one-entry map to true.
        assertEquals(Arrays.asList(Collections.singletonMap("lake_activity_submit", true),
                Collections.singletonMap("question_submitted", true)), events.events());
        // The page gets a datachange CustomEvent whose detail holds the last notify's key and
        // value.
        assertEquals("window.dispatchEvent(new CustomEvent('datachange', "
                        + "{detail:{\"value\":\"1\",\"key\":\"question_submitted\"}}))",
                shadowOf(page).getLastEvaluatedJavascript());
        dart().cancel(CH + "/event", null);
    }

    // A self-signed certificate made for this test; SHA1 6A:4A:...:32.
    static final String CERT = "MIIBbjCCARWgAwIBAgIUZPm983mtG0MzFuqPFw+2oZI1SsIwCgYIKoZIzj0EAwIwDDEKMAgGA1UEAwwBdDAgFw0yNjEy"
            + "MTMwNTEwMDRaGA8yMTI2MTExOTA1MTAwNFowDDEKMAgGA1UEAwwBdDBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABIsIJU78Gjj1"
            + "DyT7bchCEBBDJ9HRAODYUAZ/KeMF3s39TqmDl5Q5oeGwd7vNhROnJOyyW01gh4J2mmnsW9RYiHOjUzBRMB0GA1UdDgQWBBTlOUAs"
            + "VK9U41xD9bQb0n8BTNRNqDAfBgNVHSMEGDAWgBTlOUAsVK9U41xD9bQb0n8BTNRNqDAPBgNVHRMBAf8EBTADAQH/MAoGCCqGSM49"
            + "BAMCA0cAMEQCIHTJ8CHGfTogVnjcD/2QKHeWEnob425g+PMfGSW4bSoGAiAXbM8Z8niQhAvxZNJ9lbVv1n5RGQl8J8sHCMmk9dntWQ==";

    @Test
    public void signCheckStaysInForceWithOrWithoutCertificate() {
        // Without any signature, getSign answers an empty string and checkSign false.
        assertEquals("", callValue("getSign", null));
        assertEquals(false, callValue("checkSign", null));

        // The certificate is set both as the legacy signatures and in signingInfo, so either
        // lookup finds it.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[]{new Signature(Base64.getDecoder().decode(CERT))};
        info.signingInfo = new SigningInfo();
        shadowOf(info.signingInfo).setSignatures(info.signatures);
        // getSign answers the certificate's SHA-1 as uppercase hex pairs joined by colons;
        // checkSign still answers false with it.
        assertEquals("6A:4A:03:45:76:EC:47:1A:FE:CF:0E:DB:2E:4B:38:A0:98:61:6F:32", callValue("getSign", null));
        assertEquals(false, callValue("checkSign", null));
    }

    /**
     * Reads the view's private delegate field by reflection.
     */
    static Object delegate(MPAWebView view) throws Exception {
        Field delegate = MPAWebView.class.getDeclaredField("delegate");
        delegate.setAccessible(true);
        return delegate.get(view);
    }

    @Test
    public void hpwvWebViewLoadsUrlWithDelegateAndDisposesOnlyItsView() throws Exception {
        PlatformView first = FlutterEngine.instance().platformViewRegistry().create("HPWVWebView", main, 1,
                Collections.singletonMap("url", "hupandaxue://h5/a.html?x=1"));
        MPAWebView view = (MPAWebView) first.getView();
        // The app scheme is rewritten to https and the query is kept.
        assertEquals("https://h5/a.html?x=1", shadowOf(view).getLastLoadedUrl());
        // Under the main activity, the delegate is that activity.
        assertSame(main, delegate(view));

        // Under a plain container (no MPAWebViewDelegate) and without a url.
        Robolectric.buildActivity(BoostFlutterActivity.class).setup();
        // The context is still main, so the null delegate comes from the container built just
        // before, not from this argument. Without a url, nothing is loaded.
        PlatformView second = FlutterEngine.instance().platformViewRegistry().create("HPWVWebView", main, 2,
                Collections.emptyMap());
        MPAWebView other = (MPAWebView) second.getView();
        assertNull(shadowOf(other).getLastLoadedUrl());
        assertNull(delegate(other));

        // Disposing the first view destroys its WebView and leaves the second one alone.
        first.dispose();
        assertTrue(shadowOf(view).wasDestroyCalled());
        assertFalse(shadowOf(other).wasDestroyCalled());
        // With its channel id set to 1, the first view's id, the second view is not destroyed when
        // its own platform view, id 2, is disposed.
        other.setChannelId(1);
        second.dispose();
        assertFalse(shadowOf(other).wasDestroyCalled());
    }
}
