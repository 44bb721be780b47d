/*
 * Makes every OkHttp client that React Native builds through its provider come from this class's
 * factory. That factory starts from React Native's default client builder and turns off connect,
 * read and write timeouts, since OkHttp treats zero as no limit. It also installs a cookie jar
 * whose save step logs failures instead of letting them reach the network call.
 */
package com.lanmetra.thechurchapp;

import android.util.Log;

import com.facebook.react.modules.network.OkHttpClientProvider;
import com.facebook.react.modules.network.ReactCookieJarContainer;

import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Cookie;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

public class NetworkConfigurator {

    public static void install() {
        TheChurchApp app = TheChurchApp.getInstance();
        // install is a no-op until the Application constructor has stored the instance.
        if (app == null) {
            return;
        }

        OkHttpClientProvider.setOkHttpClientFactory(() -> buildHttpClient(app));
    }

    private static OkHttpClient buildHttpClient(final TheChurchApp app) {
        OkHttpClient.Builder builder = OkHttpClientProvider.createClientBuilder(
                app.getReactNativeHost().getReactInstanceManager().getCurrentReactContext());

        builder.connectTimeout(0, TimeUnit.MILLISECONDS);
        builder.readTimeout(0, TimeUnit.MILLISECONDS);
        builder.writeTimeout(0, TimeUnit.MILLISECONDS);

        // Any Throwable from storing response cookies is caught and logged, so a cookie failure
        // does not abort the response.
        builder.cookieJar(new ReactCookieJarContainer() {
            @Override
            public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                try {
                    super.saveFromResponse(url, cookies);
                } catch (Throwable t) {
                    Log.d("OkHttp", t.getLocalizedMessage());
                }
            }
        });

        return builder.build();
    }
}
