package com.lanmetra.testing;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Locale;

/**
 * Stands in for the DNS and TLS of the app's platform host (NetworkUtils.APP_HOST): requests to
 * https://platform.example/... (or a subdomain), such as short links, reach the content server at
 * tca.api.base_url over plain http. Other https URLs are left to the JDK.
 */
public final class PlatformHost {
    private static final String HOST = "platform.example";

    private PlatformHost() {
    }

    /** Installs the routing once per JVM (a later call finds it in place). */
    public static void route() throws IOException {
        // Built before the factory is installed, so this URL keeps the JDK's https handler;
        // resolving any https URL against it later reaches the JDK instead of this factory.
        URL jdkHttps = new URL("https://" + HOST + "/");
        try {
            // The factory can be set only once per JVM; a second call throws an Error, which
            // leaves the first one in place.
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new Handler(jdkHttps) : null);
        } catch (Error alreadyInstalled) {
            // set by an earlier sandbox of this JVM
        }
    }

    private static final class Handler extends URLStreamHandler {
        private final URL jdkHttps;

        Handler(URL jdkHttps) {
            this.jdkHttps = jdkHttps;
        }

        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            String host = url.getHost().toLowerCase(Locale.ROOT);
            String base = System.getProperty("tca.api.base_url");
            // With no base URL set, or any other host, the request goes to the JDK's https.
            if (base == null || !(host.equals(HOST) || host.endsWith("." + HOST))) {
                return new URL(jdkHttps, url.toString()).openConnection();
            }
            return new URL(new URL(base), url.getFile()).openConnection();
        }
    }
}
