/* Stand-in for the mtop SDK's Mtop: named instances holding env mode, ttid and the login session. */
package mtopsdk.mtop.intf;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import mtopsdk.mtop.domain.EnvModeEnum;
import mtopsdk.mtop.global.MtopConfig;
import mtopsdk.mtop.global.SDKConfig;

public class Mtop {

    /** The instance that RemoteBusiness uses. */
    public static final String INNER = "INNER";

    private static final Map<String, Mtop> instances = new ConcurrentHashMap<>();

    private final MtopConfig config;

    private Mtop(String instanceId, Context context) {
        config = new MtopConfig(instanceId);
        config.context = context;
    }

    /** The instance of that id, made on first call. */
    public static synchronized Mtop instance(String instanceId, Context context) {
        Mtop mtop = instances.get(instanceId);
        if (mtop == null) {
            mtop = new Mtop(instanceId, context);
            instances.put(instanceId, mtop);
        } else if (context != null) {
            mtop.config.context = context;
        }
        return mtop;
    }

    /** The instance of that id, null when none was made. */
    public static Mtop getMtopInstance(String instanceId) {
        return instanceId == null ? null : instances.get(instanceId);
    }

    /** Sets this instance's ttid and the SDK's global ttid. */
    public Mtop registerTtid(String ttid) {
        config.ttid = ttid;
        SDKConfig.getInstance().setGlobalTtid(ttid);
        return this;
    }

    public Mtop switchEnvMode(EnvModeEnum envMode) {
        if (envMode != null) {
            config.envMode = envMode;
        }
        return this;
    }

    public MtopConfig getMtopConfig() {
        return config;
    }

    public Mtop registerSessionInfo(String sid, String uid) {
        config.sid = sid;
        config.uid = uid;
        return this;
    }

    public void logout() {
        config.sid = null;
        config.uid = null;
    }
}
