/* Stand-in for the host's wiring of http URLs (compiled with the tests; registered in
   META-INF/services, so every run gets it). Android maps http URLs to its own handler,
   com.android.okhttp.HttpHandler, whose disconnect() stops a read in progress; Robolectric leaves
   them to the JVM's, whose disconnect() lets the read go on to the end of the body. This hands
   http to the handler from android-all; https and the rest stay the JVM's. */
package host;

import java.net.URLStreamHandler;
import java.net.spi.URLStreamHandlerProvider;

public class AndroidHttpHandlerProvider extends URLStreamHandlerProvider {

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        return "http".equals(protocol) ? new com.android.okhttp.HttpHandler() : null;
    }
}
