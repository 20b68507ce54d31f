/*
 * Sets up the WindVane web container at startup. initWindVane turns on logging, selects the online
 * environment, fills the app parameters and initializes the SDK, then calls initWindVaneExtra.
 * That method registers package apps, the URL interceptor, the JS bridge and its APIs, monitoring,
 * camera upload, debug support and the Mtop plugin. Since initWindVane already calls
 * initWindVaneExtra, calling both repeats the extra setup.
 */
package com.cymelin.cymelin_plugin.webview;

import android.content.Context;
import android.taobao.windvane.WindVaneSDK;
import android.taobao.windvane.config.EnvEnum;
import android.taobao.windvane.config.WVAppParams;
import android.taobao.windvane.config.WVConfigManager;
import android.taobao.windvane.debug.WVDebug;
import android.taobao.windvane.extra.jsbridge.TBUploadService;
import android.taobao.windvane.jsbridge.WVJsBridge;
import android.taobao.windvane.jsbridge.api.WVAPI;
import android.taobao.windvane.jsbridge.api.WVCamera;
import android.taobao.windvane.monitor.WVMonitor;
import android.taobao.windvane.packageapp.WVPackageAppConfig;
import android.taobao.windvane.packageapp.WVPackageAppManager;
import android.taobao.windvane.packageapp.WVPackageAppService;
import android.taobao.windvane.urlintercept.WVURLInterceptService;
import android.taobao.windvane.urlintercept.WVURLIntercepterDefault;
import android.taobao.windvane.util.PhoneInfo;

import com.taobao.Env;
import com.taobao.mtop.MtopWVPluginRegister;

public class HpWVWebviewTool {
    public static void initWindVane(Context context) {
        WindVaneSDK.openLog(true);

        WindVaneSDK.setEnvMode(EnvEnum.ONLINE);
        WVAppParams appParams = new WVAppParams();
        // Any Throwable while reading the device ids is only logged, so the IMEI and IMSI fields
        // stay unset and initialization still goes on.
        try {
            appParams.imei = PhoneInfo.getImei(context);
            appParams.imsi = PhoneInfo.getImsi(context);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // The app key comes from the shared Env singleton, so Env must be set up before this runs.
        appParams.appKey = Env.I().getAppkeyAndroid();
        appParams.appTag = "Cymelin";
        appParams.appVersion = "";
        appParams.ucsdkappkeySec = null;
        // 初始化windvane
        WindVaneSDK.init(context, appParams);
        initWindVaneExtra(context);
    }

    public static void initWindVaneExtra(Context context) {
        // package app
        WVPackageAppService.registerWvPackageAppConfig(new WVPackageAppConfig());
        WVPackageAppManager.getInstance().init(context, true);
        // Framework相关配置
        WVConfigManager.getInstance().setUpdateConfigEnable(false);

        // wv url intercept
        WVURLInterceptService.registerWVURLIntercepter(new WVURLIntercepterDefault());

        // WindVane init
        WVJsBridge.getInstance().init();

        // API init
        WVAPI.setup();

        // WVMonitor init
        WVMonitor.init();

        // register camera upload
        WVCamera.registerUploadService(TBUploadService.class);

        // Debug init
        WVDebug.init();

        // Registered last, after the JS bridge and API setup above.
        MtopWVPluginRegister.register();
    }
}
