// Stand-in for React Native's NativeModule: no JS engine runs on the JVM; a module is a Java object kept by its ReactContext.
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();
}
