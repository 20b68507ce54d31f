/*
 * Sets up app-wide services at process start. It picks the environment, preferring a value stored
 * in shared preferences under "CYMELIN_ENV"/"env" over the build's BUILD_ENV, and creates the Env
 * singleton with the app version. It then configures FlutterBoost with a router that opens each
 * requested page in a new BoostFlutterActivity.
 */
package com.cymelin.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.idlefish.flutterboost.FlutterBoost;
import com.idlefish.flutterboost.Platform;
import com.idlefish.flutterboost.containers.BoostFlutterActivity;
import com.idlefish.flutterboost.interfaces.INativeRouter;
import com.taobao.Env;
import com.taobao.SharedPrefsUtil;

import io.flutter.embedding.android.FlutterView;

import java.util.Map;

public class HPApplication extends Application {

    private  void init(){
        initFlutterBoost();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The "" default stands for no stored override, so isEmpty falls back to the build value.
        String envType = SharedPrefsUtil.getValue(getApplicationContext(),"CYMELIN_ENV","env","");
        Log.i("HPApplication","env--->"+envType);
        if(envType.isEmpty()){
            Env.createSinglton(BuildConfig.BUILD_ENV,this,BuildConfig.VERSION_NAME);
        }else{
            Env.createSinglton(envType,this,BuildConfig.VERSION_NAME);
        }

        init();
    }

    public void initFlutterBoost(){
      // The router drops the extra map and passes the rest to openPageByUrl.
      INativeRouter router = (Context context, String url, Map urlParams, int requestCode, Map extra) -> {
          return openPageByUrl(context, url, urlParams, requestCode);
      };
      // Debug mode is on, the engine starts once any activity is created, and Flutter renders into
      // a texture.
      Platform platform = new FlutterBoost.ConfigBuilder(this, router).isDebug(true).whenEngineStart(FlutterBoost.ConfigBuilder.ANY_ACTIVITY_CREATED).renderMode(FlutterView.RenderMode.texture).build();
      FlutterBoost.instance().init(platform);
    }

    public static boolean openPageByUrl(Context context, String url, Map params, int requestCode){
        String path = url.split("\\?")[0];
        Log.i("openPageByUrl",path);
        try{
            Intent intent = BoostFlutterActivity.withNewEngine()
                    .url(path)
                    .params(params)
                    .backgroundMode(BoostFlutterActivity.BackgroundMode.opaque)
                    .build(context);
            Activity currentActivity = (Activity) context;
            currentActivity.startActivityForResult(intent, requestCode);
            return true;
        }catch (Throwable t){
            return false;
        }
    }
}
