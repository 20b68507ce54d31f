/* Stand-in for the network library's log switches: plain static flags. */
package anet.channel.util;

public class ALog {

    private static volatile boolean printLog = true;
    private static volatile boolean useTlog = false;

    public static void setPrintLog(boolean print) {
        printLog = print;
    }

    public static boolean isPrintLog() {
        return printLog;
    }

    public static void setUseTlog(boolean use) {
        useTlog = use;
    }

    public static boolean isUseTlog() {
        return useTlog;
    }
}
