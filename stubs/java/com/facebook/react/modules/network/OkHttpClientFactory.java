// Stand-in for React Native's OkHttpClientFactory: no JS engine runs on the JVM; builds the client React Native's networking would use.
package com.facebook.react.modules.network;

import okhttp3.OkHttpClient;

public interface OkHttpClientFactory {
    OkHttpClient createNewNetworkModuleClient();
}
