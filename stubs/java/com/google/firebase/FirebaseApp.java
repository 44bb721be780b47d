// Stand-in for Firebase's FirebaseApp: Google's telemetry service is not reachable here; named apps are only kept with their options.
package com.google.firebase;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class FirebaseApp {
    /**
     * Keys are names exactly as passed, while Firebase trims names before storing and looking them
     * up, so " app" and "app" differ here.
     */
    private static final Map<String, FirebaseApp> INSTANCES = new HashMap<>();

    private final String mName;
    private final FirebaseOptions mOptions;

    private FirebaseApp(String name, FirebaseOptions options) {
        mName = name;
        mOptions = options;
    }

    public static FirebaseApp getInstance(String name) {
        synchronized (INSTANCES) {
            FirebaseApp app = INSTANCES.get(name);
            if (app == null) {
                throw new IllegalStateException("FirebaseApp with name " + name + " doesn't exist.");
            }
            return app;
        }
    }

    public static FirebaseApp initializeApp(Context context, FirebaseOptions options, String name) {
        synchronized (INSTANCES) {
            if (INSTANCES.containsKey(name)) {
                throw new IllegalStateException("FirebaseApp name " + name + " already exists!");
            }
            FirebaseApp app = new FirebaseApp(name, options);
            INSTANCES.put(name, app);
            Log.i("FirebaseApp", "Kept FirebaseApp " + name + " for " + context.getPackageName() + " with " + options);
            return app;
        }
    }

    @Override
    public String toString() {
        return "FirebaseApp{name=" + mName + ", options=" + mOptions + "}";
    }
}
