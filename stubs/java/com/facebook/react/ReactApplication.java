// Stand-in for React Native's ReactApplication: no JS engine runs on the JVM; the app only hands out its host.
package com.facebook.react;

public interface ReactApplication {
    ReactNativeHost getReactNativeHost();
}
