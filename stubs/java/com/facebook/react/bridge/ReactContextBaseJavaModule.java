// Stand-in for React Native's ReactContextBaseJavaModule: no JS engine runs on the JVM; a native module bound to its ReactApplicationContext.
package com.facebook.react.bridge;

import android.app.Activity;

import androidx.annotation.Nullable;

public abstract class ReactContextBaseJavaModule implements NativeModule {
    private final ReactApplicationContext mReactApplicationContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        mReactApplicationContext = reactContext;
    }

    protected final ReactApplicationContext getReactApplicationContext() {
        return mReactApplicationContext;
    }

    protected final @Nullable Activity getCurrentActivity() {
        return mReactApplicationContext.getCurrentActivity();
    }

    /** Called when the context that holds the module is torn down (a reload); no reload runs here. */
    public void invalidate() {
    }
}
