// Stand-in for React Native's Callback: no JS engine runs on the JVM; the function a native module method answers through.
package com.facebook.react.bridge;

public interface Callback {
    void invoke(Object... args);
}
