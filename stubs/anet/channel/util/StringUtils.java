/* Stand-in for the network library's StringUtils: blank check (null, empty or whitespace only). */
package anet.channel.util;

public class StringUtils {

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
