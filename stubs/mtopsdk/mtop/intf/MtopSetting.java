/* Stand-in for the mtop SDK's MtopSetting: per-instance settings kept until a request reads them. */
package mtopsdk.mtop.intf;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import mtopsdk.mtop.domain.EnvModeEnum;

public class MtopSetting {

    private static final Map<String, String[]> domains = new ConcurrentHashMap<>();
    private static final Map<String, int[]> appKeyIndexes = new ConcurrentHashMap<>();
    private static final Map<String, String> appVersions = new ConcurrentHashMap<>();

    /** App key index for online/prepare and for test. */
    public static void setAppKeyIndex(String instanceId, int onlineIndex, int testIndex) {
        appKeyIndexes.put(instanceId, new int[]{onlineIndex, testIndex});
    }

    public static void setAppVersion(String instanceId, String appVersion) {
        appVersions.put(instanceId, appVersion == null ? "" : appVersion);
    }

    /** Gateway domains of the env modes ONLINE, PREPARE and TEST. */
    public static void setMtopDomain(String instanceId, String onlineDomain, String preDomain,
                                     String testDomain) {
        domains.put(instanceId, new String[]{onlineDomain, preDomain, testDomain});
    }

    /** The domain set for the env mode, null when none was set. */
    public static String getMtopDomain(String instanceId, EnvModeEnum envMode) {
        String[] d = instanceId == null ? null : domains.get(instanceId);
        return d == null || envMode == null ? null : d[envMode.getEnvMode()];
    }

    /** The app key index for the env mode, -1 when none was set. */
    public static int getAppKeyIndex(String instanceId, EnvModeEnum envMode) {
        int[] i = instanceId == null ? null : appKeyIndexes.get(instanceId);
        return i == null || envMode == null ? -1 : i[envMode == EnvModeEnum.TEST ? 1 : 0];
    }

    public static String getAppVersion(String instanceId) {
        return instanceId == null ? null : appVersions.get(instanceId);
    }
}
