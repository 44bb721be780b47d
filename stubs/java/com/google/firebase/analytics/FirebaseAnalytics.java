// Stand-in for Firebase Analytics: Google's telemetry service is not reachable here, so events and user properties are kept and logged.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static @Nullable FirebaseAnalytics sInstance;

    private final List<Pair<String, Bundle>> mEvents = new ArrayList<>();
    private final Map<String, String> mUserProperties = new HashMap<>();

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }

    /**
     * Keeps any name, unlike Firebase Analytics, which drops events whose names break its naming
     * rules, such as over 40 characters.
     */
    public synchronized void logEvent(String name, @Nullable Bundle params) {
        mEvents.add(Pair.create(name, params));
        Log.i(TAG, "Event " + name + " " + params);
    }

    public synchronized void setUserProperty(String name, @Nullable String value) {
        mUserProperties.put(name, value);
        Log.i(TAG, "User property " + name + "=" + value);
    }

    public synchronized List<Pair<String, Bundle>> getLoggedEvents() {
        return new ArrayList<>(mEvents);
    }

    public synchronized Map<String, String> getUserProperties() {
        return new HashMap<>(mUserProperties);
    }
}
