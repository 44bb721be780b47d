// Stand-in for React Native's DeviceEventManagerModule: no JS engine runs on the JVM, so events sent to JS are kept and logged.
package com.facebook.react.modules.core;

import android.util.Log;
import android.util.Pair;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.JavaScriptModule;

import java.util.ArrayList;
import java.util.List;

public class DeviceEventManagerModule {
    public interface RCTDeviceEventEmitter extends JavaScriptModule {
        void emit(String eventName, @Nullable Object data);
    }

    public static final class KeptEventEmitter implements RCTDeviceEventEmitter {
        private final List<Pair<String, Object>> mEvents = new ArrayList<>();

        @Override
        public synchronized void emit(String eventName, @Nullable Object data) {
            mEvents.add(Pair.create(eventName, data));
            Log.i("RCTDeviceEventEmitter", eventName + " " + data);
        }

        public synchronized List<Pair<String, Object>> getEvents() {
            return new ArrayList<>(mEvents);
        }
    }
}
