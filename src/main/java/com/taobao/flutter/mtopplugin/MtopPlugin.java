/*
 * Connects a Flutter method channel to the Mtop network SDK. initMtop sets up logging, the "INNER"
 * Mtop instance, its environment and its SPDY/SSL switches from Env settings. onMethodCall passes
 * "request" calls to sendMtopRequest, which hands the argument map to MtopRequest and turns its
 * callback into a map reply. Both outcomes reach Dart through result.success, so the Dart side
 * tells them apart by the keys present ("data", or "errCode" and "errMsg").
 */
package com.taobao.flutter.mtopplugin;

import android.content.Context;

import anet.channel.GlobalAppRuntimeInfo;
import anet.channel.util.ALog;

import anetwork.channel.config.NetworkConfigCenter;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.Env;
import com.taobao.flutter.mtopplugin.mtop.MtopCallback;
import com.taobao.flutter.mtopplugin.mtop.MtopRequest;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.HashMap;
import java.util.Map;

import mtopsdk.common.util.RemoteConfig;
import mtopsdk.common.util.TBSdkLog;
import mtopsdk.mtop.domain.EnvModeEnum;
import mtopsdk.mtop.intf.Mtop;
import mtopsdk.mtop.intf.MtopSetting;

/**
 * MtopPlugin
 */
public class MtopPlugin implements MethodChannel.MethodCallHandler {
  /**
   * Plugin registration.
   */
  public static void registerWith(PluginRegistry.Registrar registrar) {
    // This channel name has to match the one the Dart side opens.
    final MethodChannel channel = new MethodChannel(registrar.messenger(), "mtop_plugin");
    channel.setMethodCallHandler(new MtopPlugin());
  }

  /**
   * 初始化 mtop
   * @param ctx
   */
  public static void initMtop(Context ctx) {
    // Verbose logging is used when Env enables logs; otherwise only errors are logged. Both
    // branches keep the tlog output of ALog off.
    if (Env.I().isEnableLog()) {
      TBSdkLog.setTLogEnabled(true);
      TBSdkLog.setLogEnable(TBSdkLog.LogEnable.VerboseEnable);
      ALog.setPrintLog(true);
      ALog.setUseTlog(false);
    } else {
      TBSdkLog.setTLogEnabled(false);
      TBSdkLog.setPrintLog(false);
      TBSdkLog.setLogEnable(TBSdkLog.LogEnable.ErrorEnable);
      ALog.setPrintLog(false);
      ALog.setUseTlog(false);
    }

    RemoteConfig.getInstance().enableArupTlog = false;

    long t1 = System.currentTimeMillis();
    GlobalAppRuntimeInfo.setContext(ctx);

    // These settings are keyed by the "INNER" instance id and are applied before Mtop.instance
    // builds that instance under the same id.
    MtopSetting.setAppKeyIndex("INNER", 0, 2);
    MtopSetting.setAppVersion("INNER", "");
    MtopSetting.setMtopDomain("INNER", Env.acsDomains[0], Env.acsDomains[1], Env.acsDomains[2]);
    Mtop mtop = Mtop.instance("INNER", ctx).registerTtid(Env.I().getTTID());

    EnvModeEnum envMode = EnvModeEnum.ONLINE;
    // An index of 1 selects PREPARE and 2 selects TEST. Any other value, 0 included, keeps ONLINE.
    switch (Env.I().getWsgConfIndex()) {
      case 1:
        envMode = EnvModeEnum.PREPARE;
        break;
      case 2:
        envMode = EnvModeEnum.TEST;
    }
    mtop.switchEnvMode(envMode);

    NetworkConfigCenter.setSpdyEnabled(Env.I().isSpdy());
    NetworkConfigCenter.setSSLEnabled(Env.I().isSsl());

    // The logged time covers everything from setContext through the network flags, together with
    // the env mode that is now active.
    long t2 = System.currentTimeMillis();
    TBSdkLog.i(MtopPlugin.class.getSimpleName(),
        "[0=ONLINE,1=PRE,2=TEST]currentEnv=" + mtop.getMtopConfig().envMode.getEnvMode() +
            ", MtopSDK-init: init time = [" + (t2 - t1) + "ms]");
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    // A null call gets no reply at all.
    if (call == null) {
      return;
    }
    if (call.method.equals("request")) {
      sendMtopRequest(call, result);
    } else {
      // Any method name other than "request" is answered with notImplemented.
      result.notImplemented();
    }
  }
    /**
   * 发送 mtop 请求
   * @param call
   */
  private static void sendMtopRequest(MethodCall call, final MethodChannel.Result bridgeResult) {
    if (call == null) {
      return;
    }
    // The arguments are cast to a raw Map. A non-map argument throws ClassCastException here.
    Map map = (Map)call.arguments;
    new MtopRequest().request(map, new MtopCallback() {
      @Override
      public void success(JSONObject jsonObject) {
        String json = jsonObject.toJSONString();
        HashMap<String, Object> response = new HashMap<>();
        try {
          response.put("data", json);
          bridgeResult.success(response);
        } catch (Exception e) {
          // If replying fails, the same map, which still holds "data", is sent again with the
          // exception text added under "errMsg".
          response.put("errMsg", e.toString());
          bridgeResult.success(response);
        }
      }

      @Override
      public void failed(JSONObject msgObj) {
        // 需要返回 errCode、errMsg 字段
        HashMap<String, Object> response = new HashMap<>();
        Object errCode = msgObj.getString("errCode");
        response.put("errCode", errCode);
        // Only the first element of the errMsg array is returned. When the array is missing or
        // empty, the reply carries errCode alone.
        JSONArray errMsgs = msgObj.getJSONArray("errMsg");
        if (errMsgs != null && errMsgs.size() > 0) { // 协议是 errMsg 为一个数组
          String errMsg = errMsgs.get(0).toString();
          response.put("errMsg", errMsg);
        }
        bridgeResult.success(response);
      }
    });
  }


}
