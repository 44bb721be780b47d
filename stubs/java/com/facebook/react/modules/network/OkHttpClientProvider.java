// Stand-in for React Native's OkHttpClientProvider: no JS engine runs on the JVM; keeps the installed factory and hands out the client it builds.
package com.facebook.react.modules.network;

import android.content.Context;

import androidx.annotation.Nullable;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

public class OkHttpClientProvider {
    private static @Nullable OkHttpClient sClient;
    private static @Nullable OkHttpClientFactory sFactory;

    public static void setOkHttpClientFactory(OkHttpClientFactory factory) {
        sFactory = factory;
    }

    public static synchronized OkHttpClient getOkHttpClient() {
        if (sClient == null) {
            sClient = sFactory != null ? sFactory.createNewNetworkModuleClient() : createClientBuilder().build();
        }
        return sClient;
    }

    public static OkHttpClient.Builder createClientBuilder() {
        return new OkHttpClient.Builder()
                .connectTimeout(0, TimeUnit.MILLISECONDS)
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .writeTimeout(0, TimeUnit.MILLISECONDS)
                .cookieJar(new ReactCookieJarContainer());
    }

    public static OkHttpClient.Builder createClientBuilder(Context context) {
        return createClientBuilder().cache(new Cache(new File(context.getCacheDir(), "http-cache"), 10 * 1024 * 1024));
    }
}
