// Stand-in for React Native's Arguments: no JS engine runs on the JVM, so maps for JS are plain Java maps.
package com.facebook.react.bridge;

public class Arguments {
    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }
}
