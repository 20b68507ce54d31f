/*
 * Stand-in for the mtop SDK's log: plain static flags over android.util.Log. A level is enabled
 * when it is at or above the set level (Verbose < Debug < Error); d and i need DebugEnable, e needs
 * ErrorEnable, and nothing prints while printLog is off.
 */
package mtopsdk.common.util;

import android.util.Log;

public class TBSdkLog {

    public enum LogEnable { VerboseEnable, DebugEnable, ErrorEnable }

    private static volatile boolean tLogEnabled = false;
    private static volatile boolean printLog = true;
    private static volatile LogEnable logEnable = LogEnable.DebugEnable;

    public static void setTLogEnabled(boolean enabled) {
        tLogEnabled = enabled;
    }

    public static boolean isTLogEnabled() {
        return tLogEnabled;
    }

    public static void setLogEnable(LogEnable level) {
        if (level != null) {
            logEnable = level;
        }
    }

    public static void setPrintLog(boolean print) {
        printLog = print;
    }

    public static boolean isPrintLog() {
        return printLog;
    }

    public static boolean isLogEnable(LogEnable level) {
        return level != null && level.ordinal() >= logEnable.ordinal();
    }

    public static void d(String tag, String msg) {
        if (printLog && isLogEnable(LogEnable.DebugEnable)) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void i(String tag, String msg) {
        if (printLog && isLogEnable(LogEnable.DebugEnable)) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg) {
        if (printLog && isLogEnable(LogEnable.ErrorEnable)) {
            Log.e(tag, String.valueOf(msg));
        }
    }
}
