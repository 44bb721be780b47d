// Stand-in for React Native's JavaScriptModule: no JS engine runs on the JVM; marks the interfaces a ReactContext hands out for calls into JS.
package com.facebook.react.bridge;

public interface JavaScriptModule {
}
