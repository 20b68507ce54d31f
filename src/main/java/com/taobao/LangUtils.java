/*
 * Collects static helpers: a first-launch flag kept in shared preferences, error reporting routed
 * into the d methods, an environment-switch dialog that wipes local data and relaunches the app,
 * null fallbacks, an id counter, quiet closing, and recursive conversion of org.json trees into
 * maps and lists. On confirm, the restart path runs envDialog, then restartApp, then resetApp. It
 * then writes the chosen name under key env in CYMELIN_ENV, schedules a relaunch and exits. Every
 * reportError and d overload ends in d(String, String, Exception), whose body is empty, so nothing
 * is output.
 */
package com.taobao;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * LangUtils: 各种基本工具集合
 * 
 */
public class LangUtils {

    /**
     * ID生成器
     */
    private static AtomicInteger nextid = new AtomicInteger(1);

    /**
     * 重置App,清理数据缓存，以及Sharedpreference数据
     * 
     * @param context
     */
    private static void resetApp(Context context) {
        // 清理数据缓存
        cleanInternalCache(context);
        // 清理sharedpreference
        cleanSharedPreference(context);
    }

    /**
     * 判断是否是首次启动，通过记录
     */
    public static boolean isFirstLaunch(Context context){
        // The default of true applies only while the key has never been written, so only the first
        // call after the data is created sees true.
        boolean isFirstLaunch = SharedPrefsUtil.getValue(context,"CYMELIN_FIRST_IN", "isFirstIn",true);

        if (isFirstLaunch) {
            // Flipping the flag on this read makes every later call return false. Because the
            // write uses apply, memory reflects it at once while the disk write happens in the
            // background.
            SharedPrefsUtil.putValue(context,"CYMELIN_FIRST_IN", "isFirstIn",false);
            return true;
        } else {
            return false;
        }
    }

    /**
     * 通用的用于统计错误信息的方法
     */
    public static void reportError(String comp, String msg) {
        d(comp, msg);
    }
    public static void reportError(String comp, String msg, Exception ex) {
        d(comp, msg, ex);
    }

    public static void reportError(Class clz, String msg) {
        d(clz.getSimpleName(), msg);
    }
    public static void reportError(Class clz, String msg, Exception ex) {
        d(clz, msg, ex);
    }

    public static void reportError(String msg) {
        String comp;
        try {
            // Reads a fixed frame depth from the current stack to name the code that called
            // reportError, keeping only the text after the last dot, so com.taobao.Foo becomes
            // Foo. If the lookup throws, the exception's simple class name is used as the
            // component instead.
            comp = StringUtils.substringAfterLast(Thread.currentThread().getStackTrace()[3].getClassName(), ".");
        } catch (Exception ex) {
            comp = ex.getClass().getSimpleName();
        }
        d(comp, msg);
    }
    public static void reportError(String msg, Exception ex) {
        // Unlike the single-argument form, this overload passes the full class name, with no
        // trimming after the last dot.
        d(caller().getClassName(), msg, ex);
    }

    /**
     * 清理内部缓存
     */
    private static void cleanInternalCache(Context context) {
        deleteFilesByDirectory(context.getCacheDir());
    }

    /**
     * 清理SharedPreference
     */
    private static void cleanSharedPreference(Context context) {
        // Deletes from a fixed /data/data/<package>/shared_prefs path built from the package name.
        deleteFilesByDirectory(new File("/data/data/"
                + context.getPackageName() + "/shared_prefs"));
    }

    /**
     * 删除缓存文件夹的缓存文件
     */
    private static void deleteFilesByDirectory(File directory) {
        if (directory != null && directory.exists() && directory.isDirectory()) {
            // Only direct children are deleted. A subdirectory that is not empty makes delete
            // return false, so it is reported rather than removed.
            for (File item : directory.listFiles()) {
                if (!item.delete()) {
                    reportError(LangUtils.class,"delete "+item+" failed");
                }
            }
        }
    }

    /**
     * 显示环境切换提示框
     */
    public static void envDialog(final Context context, final String envName) {
        final AlertDialog.Builder normalDialog =
                new AlertDialog.Builder(context);
        normalDialog.setTitle("环境切换");
        normalDialog.setMessage("切换到" + envName + "环境，重启生效，是否立即重启？");
        normalDialog.setNegativeButton("取消",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        // Only the confirm button restarts the app; the cancel button above only closes the
        // dialog.
        normalDialog.setPositiveButton("确定",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        //重启app
                        restartApp(context, envName);
                    }
                });
        // 显示
        normalDialog.create().show();
    }

    public static void Log(String tag, String msg){}
    /**
     * 重启APP
     */
    private static void restartApp(Context context, String envName) {
        // The wipe runs before the environment name is written, so the new env value is not
        // deleted along with the other preference files.
        resetApp(context);
        // 记录环境: written to disk now (commit), as the process ends right after
        context.getSharedPreferences("CYMELIN_ENV", Context.MODE_PRIVATE).edit().putString("env", envName).commit();
        // 启动app
        Intent sbIntent = context.getPackageManager().
                getLaunchIntentForPackage(context.getPackageName());
        // FLAG_ONE_SHOT lets this pending intent fire only once. The alarm below launches it about
        // one second after scheduling, while System.exit ends the current process immediately.
        PendingIntent startIntent = PendingIntent.getActivity(
                context, 0, sbIntent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager mgr = (AlarmManager) context.
                getSystemService(Context.ALARM_SERVICE);
        // RTC uses wall-clock time and does not wake a sleeping device, so the relaunch can be
        // delayed until the device wakes.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, startIntent);
        //退出app
        System.exit(0);
    }

    public static String compactString(Object obj, Collection<String> stableProps, Collection<String> outputProps) {

        return "";
    }

    /**
     * 多参数的可空值处理函数
     * @return i1 if (i1 != null), i2 or null
     */
    public static <T> T fallback(T i1, T i2) {
        return (i1 != null) ? i1 : i2;
    }

    /**
     * Unboxes i1 when it is present and otherwise returns the primitive default; for example,
     * fallback((Long) null, 5L) returns 5.
     */
    public static long fallback(Long i1, long def) {
        return (i1 != null) ? i1 : def;
    }
    public static int fallback(Integer i1, int def) {
        return (i1 != null) ? i1 : def;
    }

    /**
     * int类型的id生成器
     */
    public static int generateId() {
        // The atomic increment gives each caller a distinct value until the counter passes
        // Integer.MAX_VALUE and wraps to negative numbers.
        return nextid.addAndGet(1);
    }

    /**
     * 集中式的debug打印语句，目前不输出任何内容
     */
    public static void d(Class comp, String msg, Exception ex) {
        d(comp.getSimpleName(), msg, ex);
    }
    public static void d(String comp, String msg, Exception ex) {
    }
    public static void d(String comp, String msg) {
        d(comp, msg, null);
    }

    private static StackTraceElement caller() {
        // Uses a frame one deeper than reportError(String) does, because caller() adds a frame of
        // its own.
        return Thread.currentThread().getStackTrace()[4];
    }

    /**
     * 静默关闭可能抛出异常的资源
     * @param c the resource to close, or null if just want to skip
     */
    public static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                // Only IOException is swallowed; runtime exceptions thrown by close still
                // propagate to the caller.
                c.close();
            } catch (IOException ex) {
            }
        }
    }

    /**
     * 将json对象中所有的项(递归)转换成java的基本对象
     * @throws JSONException
     */
    public static Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<String, Object>();
        Iterator keys = object.keys();
        while (keys.hasNext()) {
            String key = (String)keys.next();
            // JSONObject.NULL is neither an array nor an object, so it is stored as that sentinel
            // rather than as Java null.
            Object value = object.get(key);

            if (value instanceof JSONArray) {
                // Nested arrays and objects are converted recursively, one call per nesting level,
                // so the result holds only maps, lists and leaf values.
                value = toList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            map.put(key, value);
        }
        return map;
    }

    /**
     * 将json数组中(递归)的所有项转换为java的基本对象
     * @throws JSONException
     */
    public static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<Object>();
        // The list keeps the array's index order.
        for (int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            list.add(value);
        }
        return list;
    }

}
