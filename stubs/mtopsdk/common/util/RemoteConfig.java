/* Stand-in for the mtop SDK's RemoteConfig: holds the switches it is given. */
package mtopsdk.common.util;

public class RemoteConfig {

    private static final RemoteConfig INSTANCE = new RemoteConfig();

    public volatile boolean enableArupTlog = true;

    public static RemoteConfig getInstance() {
        return INSTANCE;
    }
}
