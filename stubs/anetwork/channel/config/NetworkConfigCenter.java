/* Stand-in for the network library's NetworkConfigCenter: the SPDY and SSL switches, kept as given. */
package anetwork.channel.config;

public class NetworkConfigCenter {

    private static volatile boolean spdyEnabled = true;
    private static volatile boolean sslEnabled = true;

    public static void setSpdyEnabled(boolean enabled) {
        spdyEnabled = enabled;
    }

    public static boolean isSpdyEnabled() {
        return spdyEnabled;
    }

    public static void setSSLEnabled(boolean enabled) {
        sslEnabled = enabled;
    }

    public static boolean isSSLEnabled() {
        return sslEnabled;
    }
}
