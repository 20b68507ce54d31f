/* Stand-in for the analytics SDK's log switch: keeps the debug flag. */
package com.alibaba.analytics.utils;

public class Logger {
    private static volatile boolean debug;

    public static void setDebug(boolean enable) {
        debug = enable;
    }

    public static boolean isDebug() {
        return debug;
    }
}
