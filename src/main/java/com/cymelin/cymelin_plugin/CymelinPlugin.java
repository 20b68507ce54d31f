/*
 * Bridges a Flutter app to native Android code through the registrar plugin API. registerWith
 * stores the registrar statically, creates one plugin instance, binds it to the method channel and
 * the event channel, and registers the web view platform view factory. onMethodCall dispatches on
 * the method name: SDK setup, login and logout, route lists, page opening, update info, a shared
 * key-value model and signature checks. While Dart listens on the event channel, a local broadcast
 * receiver turns DATACHANGE broadcasts into events. The sink is also kept statically so link
 * opening can forward unknown links to Dart.
 */
package com.cymelin.cymelin_plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.webkit.CookieManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.analytics.utils.Logger;
import com.alibaba.fastjson.JSON;
import com.alibaba.motu.crashreporter.MotuCrashReporter;
import com.cymelin.accs_agoo_plugin.AccsAgooPlugin;
import com.cymelin.accs_agoo_plugin.accs_ago.HPAccs;
import com.cymelin.cymelin_plugin.update.HPUpdate;
import com.cymelin.cymelin_plugin.util.SignCheckUtil;
import com.cymelin.cymelin_plugin.webview.WebViewPlatformViewFactory;
import com.cymelin.cymelin_plugin.webview.mpa.MPAModel;
import com.cymelin.cymelin_plugin.webview.mpa.MPAWebView;
import com.cymelin.cymelin_plugin.webview.utils.CalendarUtil;
import com.cymelin.cymelin_plugin.webview.utils.UtilLog;
import com.taobao.Env;
import com.taobao.LangUtils;
import com.taobao.SharedPrefsUtil;
import com.taobao.flutter.mtopplugin.MtopPlugin;
import com.taobao.flutter.utplugin.UtPlugin;
import com.taobao.update.datasource.UpdateDataSource;
import com.taobao.update.datasource.local.UpdateInfo;
import com.taobao.update.datasource.local.UpdateLocalDataStore;
import com.taobao.wireless.security.sdk.SecurityGuardManager;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mtopsdk.mtop.intf.Mtop;

import org.json.JSONException;
import org.json.JSONObject;

public class CymelinPlugin implements MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
    /**
     * Set in registerWith; handlers and the event receiver take context, activity and messenger
     * from it, so registerWith must run before any call arrives.
     */
    public static PluginRegistry.Registrar registrar;
    /**
     * Holds a sink only between onListen and onCancel; openURL receives it and falls back to
     * opening a Flutter page when it is null.
     */
    public static EventChannel.EventSink mEventSink;
    /**
     * Route strings sent by Dart through initRouters; HPOpenURL.openFlutterPage refuses any page
     * not found here. Each call replaces the whole list.
     */
    public static List routersList = new ArrayList();//存储路由所有路由
    private BroadcastReceiver h5Receiver;
    public static void registerWith(PluginRegistry.Registrar registrar) {
        CymelinPlugin.registrar = registrar;
        WXShare.init(registrar.context());
        CymelinPlugin cymelinPlugin = new CymelinPlugin();
        final MethodChannel channel = new MethodChannel(registrar.messenger(), "cymelin_plugin");
        channel.setMethodCallHandler(cymelinPlugin);
        final EventChannel event_channel = new EventChannel(registrar.messenger(), "cymelin_plugin/event");
        event_channel.setStreamHandler(cymelinPlugin);

        registrar
                .platformViewRegistry()
                .registerViewFactory(
                        "HPWVWebView", new WebViewPlatformViewFactory(registrar));

    }
    /**
     * Builds the receiver for one listen session. The data extra must be a JSON object with a key
     * field, e.g. {"key":"question_submitted"} emits {question_submitted: true}. Other keys emit
     * nothing, and malformed JSON is only printed.
     */
    private BroadcastReceiver createH5Receiver( final EventChannel.EventSink mEventSink) {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                String data = intent.getStringExtra("data");
                UtilLog.debugLog("king    CymelinPlugin  ","data" +data);
                if ("DATACHANGE".equals(action)) {
                    try {
                        JSONObject obj = new JSONObject(data);
                        String key = obj.getString("key");
                        if(key.equals("lake_activity_submit")){
                            Map<String, Object> event = new HashMap();
                            event.put("lake_activity_submit", true);
                            mEventSink.success(event);
                        }
                        if(key.equals("question_submitted")){
                            Map<String, Object> event = new HashMap();
                            event.put("question_submitted", true);
                            mEventSink.success(event);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
    }
    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if(call == null){
            return;
        }
        // Cases that read arguments expect a map; cases such as logout and getServerUrlPrefix do
        // not use it.
        Map data = (Map) call.arguments;
        switch(call.method){
            // SDK setup waits until Dart reports that the user agreed, and it runs again on every
            // such call.
            case  "initSDKAfterUserAgree":
                CymelinPlugin.initTaobaoEverything(registrar.context());
                result.success("success");
                break;
            case  "login":
                // The login fields are read as strings; sid and uid register the session for the
                // "INNER" network instance.
                String sid = (String) data.get("sid");
                String uid = (String) data.get("uid");
                String role= (String) data.get("role");
                String name= (String) data.get("name");
                    /* 设置MTOP登录票据 */
                Mtop.getMtopInstance("INNER").registerSessionInfo(sid, uid);

                // The whole argument map becomes the user data of the shared model, which
                // HPOpenURL checks through isLogin before opening links.
                MPAModel.getInstance().setUserData(data);
                // The role decides the calendar switch setting.
                CalendarUtil.initCalendarSwitch(Env.I().getApplication().getApplicationContext(),role);
                /** save sid in shared preferences **/
                SharedPrefsUtil.putValue(Env.I().getApplication().getApplicationContext(), "CYMELIN_SID", "sid", sid);

                // The session id is also set as a cookie for the server URL prefix and flushed at
                // once, so web pages loaded afterwards carry the same session as native requests.
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.setAcceptCookie(true);

                cookieManager.setCookie(Env.I().getServerUrlPrefix(), "sid=" + sid);
                cookieManager.flush();
                // Push, analytics and crash reports are all keyed by the uid.
                HPAccs.onLogin(uid);
                UtPlugin.updateUserAccount(name, uid,null);
                MotuCrashReporter.getInstance().setUserNick(uid);
                result.success("success");

                break;
            case "initRouters":
                // The reply "1" only confirms receipt; the new list replaces routersList.
                List list=(List) data.get("routers");
                if(data !=null) {
                    routersList=list;
                }
                result.success("1");
                break;
            // Undoes login: the network session, the model's user data, the stored sid
            // (overwritten with an empty string), web cookies, the push binding and the analytics
            // account.
            case "logout":

                    /* 退出登录 */
                Mtop.getMtopInstance("INNER").logout();

                /* 移除MPAModel里的用户信息 */
                MPAModel.getInstance().removeUserData();

                /* 清除MTOP登录凭证 */
                SharedPrefsUtil.putValue(Env.I().getApplication().getApplicationContext(), "CYMELIN_SID", "sid", "");


                    /* 清除WebKit的session Cookie */
                MPAWebView.removeCookie();

                /* ACCS注销 */
                HPAccs.onLogout();

                UtPlugin.updateUserAccount(null, null,null);
                result.success("success");
                break;
            case "openH5":
                String url = (String) data.get("url");
                if(url != null) {
                    HPOpenURL.openH5(url.replace("hupandaxue://serverUrlDomain",
                            Env.I().getServerUrlSchema() +
                                    "://" +
                                    Env.I().getServerUrlDomain()), Env.I().getApplication());
                }
                result.success("success");
                break;
            case "update":
                //检测本地文件是否有更新
                UpdateDataSource.getInstance().startUpdate(false, true);
                //获取更新的地址
                UpdateInfo updateInfo = UpdateLocalDataStore.getInstance(Env.I().getApplication().getApplicationContext()).getData();
                // Replies with the JSON form of the stored "main" update entry, or an empty string
                // when there is no stored info or no such entry.
                if(updateInfo != null && updateInfo.updateList != null && updateInfo.updateList.containsKey("main")){
                    result.success(JSON.toJSON(updateInfo.updateList.get("main")));
                }else{
                    result.success("");
                }
                break;
            case "openURL":
                String url1 = (String) data.get("url");
                // With a listener attached, links whose host matches no known case go to Dart as
                // events instead of opening a Flutter page.
                HPOpenURL.openURL(registrar.activity(), mEventSink,Uri.parse(url1));
                result.success("1");
                break;
            case "get":
                String getKey = (String) data.get("key");
                result.success(MPAModel.getInstance().get(getKey));
                break;
            case "set":
                String setKey = (String) data.get("key");
                String value = (String) data.get("value");
                // Like notify, the reply is the value held under the key before the change.
                Object oldValue = MPAModel.getInstance().get(setKey);
                MPAModel.getInstance().setVariable(setKey, value);
                result.success(oldValue);
                break;
            case "notify":
                String notifyTag = (String) data.get("key");
                String notifyArgs = (String) data.get("value");
                Object oldNarg = MPAModel.getInstance().get(notifyTag);
                MPAModel.getInstance().notify(registrar.context(), notifyTag, notifyArgs, false);
                result.success(oldNarg);
                break;
            case "getServerUrlPrefix":
                String urlPrefix = Env.I().getServerUrlPrefix();
                result.success(urlPrefix);
                break;
            // Any failure while building the checker or checking gives false instead of a channel
            // error, so Dart always gets a reply.
            case "checkSign":
                try {
                    SignCheckUtil signCheckUtil = new SignCheckUtil(Env.I().getApplication().getApplicationContext(), "SHA1");

                    result.success(signCheckUtil.check());
                } catch (Exception e) {
                    e.printStackTrace();
                    result.success(false);
                }
                break;
            case "getSign":
                try {
                    SignCheckUtil signCheckUtil = new SignCheckUtil(Env.I().getApplication().getApplicationContext(), "SHA1");

                    // getSign also replies false on failure, so Dart receives either a signature
                    // or a boolean.
                    result.success(signCheckUtil.getSignature());
                } catch (Exception e) {
                    e.printStackTrace();
                    result.success(false);
                }
                break;
            default:
                // Unknown method names are answered with notImplemented.
                result.notImplemented();
                break;
        }

    }

    /**
     * Runs each SDK initializer in a fixed sequence; a failed security setup is only reported, and
     * the later steps still run.
     */
    private static void initTaobaoEverything(Context context) {
        Logger.setDebug(Env.I().isEnableLog());

        AccsAgooPlugin.initAgoo();

        initSecurityGuard(context);

        MtopPlugin.initMtop(context);

        UtPlugin.initUT();
        UtPlugin.initCrashReporter();

        HPUpdate.initUpdate();
    }

    private static void initSecurityGuard(Context context) {
        // A return of zero means success; any other code is reported and not retried.
        if (SecurityGuardManager.getInitializer().initialize(context) == 0) {
            System.out.println("initialize success");
        } else {
            LangUtils.reportError("HPApplication", "SecurityGuardManager Init Failed");
        }
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        mEventSink = events;
        h5Receiver=createH5Receiver(events);
        // Registration goes through the local broadcast manager, so only in-app broadcasts with
        // action DATACHANGE reach the receiver.
        LocalBroadcastManager.getInstance(registrar.context()).registerReceiver(h5Receiver, new IntentFilter("DATACHANGE"));
    }
    @Override
    public void onCancel(Object arguments) {
        // Unregisters the same receiver object before clearing the fields; after this, openURL
        // receives a null sink.
        LocalBroadcastManager.getInstance(registrar.context()).unregisterReceiver(h5Receiver);
        h5Receiver = null;
        mEventSink = null;
    }
}
