// Stand-in for React Native's ReadableMap: no JS engine runs on the JVM; a map read by key.
package com.facebook.react.bridge;

import androidx.annotation.Nullable;

import java.util.HashMap;

public interface ReadableMap {
    boolean hasKey(String name);

    boolean getBoolean(String name);

    double getDouble(String name);

    int getInt(String name);

    @Nullable String getString(String name);

    @Nullable ReadableMap getMap(String name);

    HashMap<String, Object> toHashMap();
}
