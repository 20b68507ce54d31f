/*
 * Bridges Flutter calls to the Alipay identity-verification SDK. registerWith creates one plugin
 * instance, keeps the registrar for later context and activity lookups, and attaches that same
 * instance as the handler of both the method channel and the event channel. onMethodCall
 * dispatches on the method name, while the event sink is only stored on listen and cleared on
 * cancel.
 */
package com.cymelin.alipay_plugin;

import android.util.Log;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSONObject;
import com.alipay.mobile.android.verify.sdk.ServiceFactory;
import com.alipay.mobile.android.verify.sdk.interfaces.ICallback;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.Map;

public class AlipayPlugin implements MethodChannel.MethodCallHandler, EventChannel.StreamHandler {

  /**
   * Set only in registerWith, and onMethodCall reads its context and activity, so calls are only
   * handled correctly after registration.
   */
  private PluginRegistry.Registrar registrar;

  private static EventChannel.EventSink mEventSink;

  public static void registerWith(PluginRegistry.Registrar registrar) {
    AlipayPlugin alipayPlugin = new AlipayPlugin();
    alipayPlugin.registrar = registrar;
    final MethodChannel channel = new MethodChannel(registrar.messenger(), "alipay_pluginMain");
    channel.setMethodCallHandler(alipayPlugin);

    final EventChannel eventChannel = new EventChannel(registrar.messenger(), "alipay_pluginMain/event");
    eventChannel.setStreamHandler(alipayPlugin);
  }

  @Override
  public void onMethodCall(@NonNull final MethodCall call, @NonNull final MethodChannel.Result result) {
    // For startVerify the Flutter result is not answered here but later, from the SDK callback,
    // once verification finishes.
    if (call.method.equals("startVerify")) {
      String url = call.argument("url");
      String certifyId = call.argument("certifyId");
      Log.e("king", " url " + url);
      JSONObject params = new JSONObject();
      params.put("url",url);
      params.put("certifyId",certifyId);
      Log.e("king  ", "  BizCode  " + ServiceFactory.build().getBizCode(registrar.context()));
      params.put("bizCode", ServiceFactory.build().getBizCode(registrar.context()));

      ServiceFactory.build().startService(registrar.activity(),params,new ICallback() {

        @Override
        public void onResponse(Map<String, String> map) {

          // A response map without "resultStatus" sends null back to Flutter.
          String resultCode = map.get("resultStatus");
          result.success(resultCode);
        }
      });


    } else if (call.method.equals("getBizCode")) {
      String bizCode = ServiceFactory.build().getBizCode(registrar.context());
      Log.e("king", " getBizCode " + bizCode);
      result.success(bizCode);
    } else {
      Log.e("king", " result.notImplemented() ");
      result.notImplemented();
    }
  }

  @Override
  public void onListen(Object arguments, EventChannel.EventSink events) {
    // Static, so a listener attached through any instance replaces the previous sink; onCancel
    // sets it back to null.
    mEventSink = events;
  }

  @Override
  public void onCancel(Object arguments) {
    mEventSink = null;
  }
}
