/*
 * Bridges a Flutter method channel named "ut_plugin" to the UT analytics tracker on Android.
 * registerWith attaches a handler, and onMethodCall dispatches each call by method name to
 * page-enter, page-leave, property-update, custom-event or click tracking through the default
 * tracker. Arguments arrive as a HashMap, and replies go back through the Result, with
 * notImplemented for a null or unknown method. Static helpers set up the analytics application,
 * crash reporting, the user account and real-time debug upload, reading app values from Env. Page
 * enter and leave only call the tracker when AnalyticsMgr.isInit is true.
 */
package com.taobao.flutter.utplugin;

import android.src.main.java.com.taobao.flutter.utplugin.UTHitBuildersExtend;
import android.util.Log;

import com.alibaba.analytics.AnalyticsMgr;
import com.alibaba.motu.crashreporter.MotuCrashReporter;
import com.alibaba.motu.crashreporter.ReporterConfigure;
import com.taobao.Env;
import com.taobao.LangUtils;
import com.ut.mini.IUTApplication;
import com.ut.mini.UTAnalytics;
import com.ut.mini.UTHitBuilders;
import com.ut.mini.UTTracker;
import com.ut.mini.core.sign.IUTRequestAuthentication;
import com.ut.mini.core.sign.UTSecuritySDKRequestAuthentication;
import com.ut.mini.crashhandler.IUTCrashCaughtListner;
import com.ut.mini.internal.UTTeamWork;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.HashMap;
import java.util.Map;

public class UtPlugin implements MethodChannel.MethodCallHandler {
  /** Plugin registration. */
  public static void registerWith(PluginRegistry.Registrar registrar) {
    // The channel name must match the one the Dart side opens, and each registration creates a
    // fresh handler that holds no state of its own.
    final MethodChannel channel = new MethodChannel(registrar.messenger(), "ut_plugin");
    channel.setMethodCallHandler(new UtPlugin());
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    // A switch on a null String would throw, so a null method is answered as not implemented
    // before the switch is reached.
    if(call.method == null){
      result.notImplemented();
      return ;
    }
    // Each branch below reads its fields by key from this map, so the Dart side is expected to
    // send a map.
    HashMap arguments = (HashMap)call.arguments;
    switch (call.method){
      case "enterPage" :
        // Only this branch can report failure back to Dart, and it does so whenever enterPage
        // returns false.
        boolean isSuccess = enterPage(arguments);
        if(isSuccess){
          result.success(null);
        }else{
          result.error("enterPage error",null,null);
        }
        break;
      case "leavePage" :
        // Failures are logged and swallowed, so leavePage always answers success, even when
        // analytics is not initialised and nothing is tracked.
        try{
          String pageId = (String)arguments.get("pageId");
          LangUtils.Log("UtPlugin", "leavePage  AnalyticsMgr  isInit " + AnalyticsMgr.isInit);
          if(AnalyticsMgr.isInit) {
            UTTracker utTracker = UTAnalytics.getInstance().getDefaultTracker();
            utTracker.pageDisAppear(pageId);
          }
        }catch (Exception e){
          Log.e( "ContentValues","leavePage error");
        }
        result.success(null);
        break;
      case "updateProperties" :
        String pageId = (String)arguments.get("pageId");
        Object object = arguments.get("properties");
        // Without a properties entry the call changes nothing but still reports success.
        if(object != null){
          UTTracker utTracker = UTAnalytics.getInstance().getDefaultTracker();
          utTracker.updatePageProperties(pageId,(HashMap)object);
        }
        result.success(null);
        break;
      case "eventHappen" :
        String pageName = (String)arguments.get("pageName");
        String eventLabel = (String)arguments.get("eventLabel");
        // The event is keyed by its label, and the page name set next ties it to a page before the
        // optional properties are added.
        UTHitBuildersExtend builder = new UTHitBuildersExtend(eventLabel);
        builder.setEventPage(pageName);
        Object properties = arguments.get("properties");
        if(properties != null){
           builder.setProperties((HashMap) properties);
        }
        UTTracker utTracker = UTAnalytics.getInstance().getDefaultTracker();
        utTracker.send(builder.build());
        result.success(null);
        break;
      case "click" :
        pageName = (String)arguments.get("pageName");
        String ctrlName = (String)arguments.get("ctrlName");
        // A control hit is built from the page and control names, optional properties are merged
        // in, and the hit is sent on the default tracker.
        UTHitBuilders.UTControlHitBuilder control = new UTHitBuilders.UTControlHitBuilder(pageName, ctrlName);
        properties = arguments.get("properties");
        if(properties != null){
          control.setProperties((HashMap) properties);
        }
        utTracker = UTAnalytics.getInstance().getDefaultTracker();
        utTracker.send(control.build());
        result.success(null);
        break;
      default:
        result.notImplemented();
    }

  }

  /**
   * Returns true when pageId and pageName are both present, even if analytics is not initialised
   * and nothing is recorded. It returns false for null arguments, a missing field or any
   * exception, such as a non-string value. For example, {pageId: "p1"} with no pageName logs a
   * message and returns false.
   */
  static public boolean enterPage(HashMap arguments) {
    try{
      if(arguments != null && arguments.get("pageId") != null){
        String pageId = (String) arguments.get("pageId");
        String pageName = (String) arguments.get("pageName");
        if(pageName == null){
          Log.i("ContentValues","pageName is null");
          return false;
        }
        if(AnalyticsMgr.isInit) {
          UTTracker utTracker = UTAnalytics.getInstance().getDefaultTracker();
          utTracker.pageAppear(pageId, pageName);
        }
        // Attach the custom page properties, if any
        Map properties = (Map) arguments.get("properties");
        LangUtils.Log("UtPlugin", "enterPage " + pageId +", AnalyticsMgr  isInit " + AnalyticsMgr.isInit);
        // The properties are applied after pageAppear and under the same pageId, and only when a
        // properties map was sent.
        if(properties != null && AnalyticsMgr.isInit) {
          UTTracker utTracker = UTAnalytics.getInstance().getDefaultTracker();
          utTracker.updatePageProperties(pageId, properties);
        }
        return true;
      }else{
        return false;
      }
    }catch (Exception e){
      Log.e("ContentValues","enterPage error");
      return false;
    }
  }

  /**
   * Registers the Application with UTAnalytics along with a callback object. That object supplies
   * the version name, the TTID as the channel, request signing built from the Android app key, and
   * the log switch, all from Env; no crash listener is given and the crash handler stays enabled.
   * Automatic page tracking is then turned off, so page tracking relies on the explicit enterPage
   * and leavePage calls.
   */
  static public void initUT() {

    UTAnalytics.getInstance().setAppApplicationInstance(Env.I().getApplication(), new IUTApplication() {
      @Override

      public String getUTAppVersion() {
        return Env.I().getVersionName();
      }

      @Override
      public String getUTChannel() {
        return Env.I().getTTID();
      }

      @Override
      public IUTRequestAuthentication getUTRequestAuthInstance() {
        return new UTSecuritySDKRequestAuthentication(Env.I().getAppkeyAndroid());
      }

      @Override
      public boolean isUTLogEnable() {
        return Env.I().isEnableLog();
      }

      @Override
      public IUTCrashCaughtListner getUTCrashCraughtListener() {
        return null;
      }

      @Override
      public boolean isAliyunOsSystem() {
        return false;
      }

      @Override
      public boolean isUTCrashHandlerDisable() {
        return false;
      }

    });

    UTAnalytics.getInstance().turnOffAutoPageTrack();
  }

  /**
   * Builds a reporter config that dumps system, radio and event logs, catches ANRs and turns off
   * deduplication. It then enables the reporter with the app's version name and TTID and registers
   * lifecycle callbacks on the Application.
   */
  static public void initCrashReporter() {
    ReporterConfigure config = new ReporterConfigure();
    config.setEnableDumpSysLog(true);
    config.setEnableDumpRadioLog(true);
    config.setEnableDumpEventsLog(true);
    config.setEnableCatchANRException(true);

    config.enableDeduplication = false;
    MotuCrashReporter.getInstance().enable(Env.I().getApplication(), "YOUR_APP_ID@android", "YOUR_APP_KEY", Env.I().getVersionName(), Env.I().getTTID(), "userNick" , config);
    LangUtils.Log("king"," VERSION_NAME  " + Env.I().getVersionName());

    MotuCrashReporter.getInstance().registerLifeCallbacks(Env.I().getApplication());
  }

  static public void updateUserAccount(String nick, String userId, String gwUserId) {
    // The nick and both user ids are passed to UTAnalytics unchanged.
    UTAnalytics.getInstance().updateUserAccount(nick, userId, gwUserId);
  }

  /**
   * Switches on real-time debug upload through UTTeamWork, using the upload endpoint, debug key
   * and sampling flag from the map built below.
   */
  static public void testUT() {

    // Turns on real-time debug upload of UT records
    HashMap<String, String> config = new HashMap<String, String>();
    config.put("debug_api_url",
            "https://usertrack.example/upload_records_from_client");
    config.put("debug_key", "YOUR_DEBUG_KEY");
    config.put("debug_sampling_option", "true");

    UTTeamWork.getInstance().turnOnRealTimeDebug(config);
  }
}
