/*
 * Loads one environment's settings from a properties asset in the Flutter asset bundle and exposes
 * them as a process-wide singleton. createSinglton must run once before other code reads settings,
 * because I() returns null until then. The private constructor reads
 * assets/conf/<envname>.properties and copies each property into the field of the same name by
 * reflection. The getters then return those values, and the accs setters can overwrite them later.
 * getTTID prefers an Android string resource over the value from the file.
 */
package com.taobao;

import android.app.Application;
import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Log;

import io.flutter.view.FlutterMain;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Properties;
import java.util.Set;

/**
 * Env：用于存储环境的信息，利用{@link io.flutter.view.FlutterMain}加载对应环境的配置
 * 
 */
public class Env {
    /**
     * Set once by createSinglton and returned by I().
     */
    private static Env instance = null;

    public static final String SERVER_URL_DOMAIN = "serverUrlDomain";

    /**
     * scheme
     */
    public static final String SCHEMA = "hupandaxue";

    /**
     * 服务器HOST
     */
    private String serverUrlDomain;

    /**
     * 服务器协议
     */
    private String serverUrlSchema;

    /**
     * android appkey
     */
    private String appkeyAndroid;

    /**
     * acs 域名
     */
    public final static String[] acsDomains = {
            "acs.m.taobao.com",
            "acs.wapa.taobao.com",
            "acs.waptest.taobao.com"
    };
    /**
     * Filled only from a properties key named acsDomain and null when that key is absent; nothing
     * here ties it to the acsDomains list.
     */
    private String acsDomain;

    /**
     * accs ServiceId
     */
    private String accsServiceId;

    /**
     * accs PubKey
     */
    private int accsPubKey;

    /**
     * accs Channel Host
     */
    private String accsChannelHost;

    /**
     * accs Channel PubKey
     */
    private int accsChannelPubKey;

    /**
     * wsg配置的index
     */
    private int wsgConfIndex;

    /**
     * 是否允许log
     */
    private boolean enableLog;

    /**
     * ttid
     */
    private String TTID;

    /**
     * spdy 开关
     */
    private boolean spdy;

    /**
     * ssl 开关
     */
    private boolean ssl;

    /**
     * 当前版本号
     */
    private String versionName;

    private Application application;

    private String accsHost;


    private Env(final String envname, final Application app, final String versionName) {
        this.application = app;
        this.versionName = versionName;

        AssetManager assetManager = app.getAssets();
        // The path goes through Flutter's lookup key, so the file is read from the Flutter asset
        // bundle; for example, envname "prod" opens the key for assets/conf/prod.properties.
        String path = FlutterMain.getLookupKeyForAsset("assets/conf/" + envname + ".properties");

        try {
            Properties properties = new Properties();
            try (InputStream in = assetManager.open(path)) {
                properties.load(in);
            }

            // Each property name must match a declared field name exactly. A name with no matching
            // field throws NoSuchFieldException, which the catch below logs as invalid, and the
            // remaining keys still load.
            Set<String> keys = properties.stringPropertyNames();
            for (String key : keys) {
                try {
                    Field field = Env.class.getDeclaredField(key);
                    field.setAccessible(true);

                    if (field.getType() == String.class) {

                        // Strings are stored exactly as read, with no trimming.
                        field.set(this, properties.get(key));

                    } else if (field.getType() == int.class || field.getType() == Integer.class) {

                        // A non-numeric value throws NumberFormatException, which is logged as
                        // invalid, and the field keeps its default.
                        field.set(this, Integer.parseInt(properties.getProperty(key)));

                    } else if (field.getType() == boolean.class || field.getType() == Boolean.class) {

                        // Booleans are written in the file as integers and any value above zero
                        // means true: "1" gives true, while "0" and "-1" give false. The text
                        // "true" fails to parse and is logged as invalid.
                        field.set(this, Integer.parseInt(properties.getProperty(key)) > 0 ? Boolean.TRUE : Boolean.FALSE);

                    } else {
                        // Reached for fields of any other type, such as the String[] acsDomains or
                        // the Env-typed instance field.
                        Log.e(Env.class.getSimpleName(), "配置项类型不对:" + key + "，仅支持int,string,boolean");
                    }

                } catch (Exception e) {
                    // Also reached for keys naming the static final constants, because reflection
                    // cannot set a static final field even after setAccessible.
                    Log.e(Env.class.getSimpleName(), "无效的配置项:" + key);
                }
            }

        } catch (IOException e) {
            // If the asset cannot be opened or read, every field keeps its Java default (null, 0
            // or false), except application and versionName, which were assigned first.
            Log.e(Env.class.getSimpleName(), "FIXME! 加载配置失败", e);
        }
    }

    /**
     * 单例配置环境，仅能在Application中调用，且调用一次
     */
    public static void createSinglton(String envname, final Application app, final String versionName) {
        // A second call throws instead of replacing the instance, so any reference already taken
        // from I() keeps seeing the same values.
        if (instance != null) {
            throw new AssertionError("Env仅能在Application中，任何操作前，初始化一次");
        }

        instance = new Env(envname, app, versionName);
    }

    public static Env I() {
        return instance;
    }

    public static String[] getAcsDomains() {
        return acsDomains;
    }

    public String getAcsDomain() {
        return acsDomain;
    }

    public int getWsgConfIndex() {
        return wsgConfIndex;
    }

    public String getAppkeyAndroid() {
        return appkeyAndroid;
    }

    public String getServerUrlDomain() {
        return serverUrlDomain;
    }

    public String getServerUrlSchema() {
        return serverUrlSchema;
    }

    public String getAccsServiceId() {
        return accsServiceId;
    }

    public boolean isEnableLog() {
        return enableLog;
    }

    public String getTTID() {
        try {
            // getIdentifier returns 0 when the app package has no string resource named ttid.
            int res = I().getApplication().getResources().getIdentifier("ttid", "string", I().getApplication().getPackageName());
            if (res != 0) {
                String ttid = I().getApplication().getResources().getString(res);
                // An empty resource value is skipped and falls through to the TTID loaded from the
                // properties file.
                if (!TextUtils.isEmpty(ttid)) {
                    return ttid;
                }
            }
        } catch (Exception e) {
            // Any lookup failure is printed and then also falls back to the loaded TTID, which is
            // null if the file did not set it.
            e.printStackTrace();
        }

        return TTID;
    }

    public boolean isSpdy() {
        return spdy;
    }

    public boolean isSsl() {
        return ssl;
    }

    public String getAccsHost() {
        return accsHost;
    }

    /**
     * The accs setters overwrite whatever the properties file loaded into these fields.
     */
    public void setAccsHost(String accsHost) {
        this.accsHost = accsHost;
    }

    public int getAccsPubKey() {
        return accsPubKey;
    }

    public void setAccsPubKey(int accsPubKey) {
        this.accsPubKey = accsPubKey;
    }

    public String getAccsChannelHost() {
        return accsChannelHost;
    }

    public void setAccsChannelHost(String accsChannelHost) {
        this.accsChannelHost = accsChannelHost;
    }

    public int getAccsChannelPubKey() {
        return accsChannelPubKey;
    }

    public void setAccsChannelPubKey(int accsChannelPubKey) {
        this.accsChannelPubKey = accsChannelPubKey;
    }

    public Application getApplication() {
        return application;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getServerUrlPrefix() {
        return serverUrlSchema + "://" + serverUrlDomain;
    }
}
