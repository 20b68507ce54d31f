/* Stand-in for the UT analytics SDK's real-time debug switch: keeps the config it was given. */
package com.ut.mini.internal;

import java.util.HashMap;
import java.util.Map;

public class UTTeamWork {
    private static final UTTeamWork INSTANCE = new UTTeamWork();

    private Map<String, String> realTimeDebugConfig;

    public static UTTeamWork getInstance() {
        return INSTANCE;
    }

    public synchronized void turnOnRealTimeDebug(Map<String, String> config) {
        realTimeDebugConfig = config == null ? null : new HashMap<>(config);
    }

    /** The last config given, or null when real-time debug was never turned on. */
    public synchronized Map<String, String> getRealTimeDebugConfig() {
        return realTimeDebugConfig == null ? null : new HashMap<>(realTimeDebugConfig);
    }
}
