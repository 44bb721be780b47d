// Stand-in for React Native's ReactNativeHost: no JS engine runs on the JVM; it builds the instance manager from the app's packages and bundle file.
package com.facebook.react;

import android.app.Application;

import androidx.annotation.Nullable;

import java.util.List;

public abstract class ReactNativeHost {
    private final Application mApplication;
    private @Nullable ReactInstanceManager mReactInstanceManager;

    protected ReactNativeHost(Application application) {
        mApplication = application;
    }

    public synchronized ReactInstanceManager getReactInstanceManager() {
        if (mReactInstanceManager == null) {
            List<ReactPackage> packages = getPackages();
            String jsBundleFile = getJSBundleFile();
            mReactInstanceManager = new ReactInstanceManager(mApplication, packages,
                    jsBundleFile != null ? jsBundleFile : "assets://index.android.bundle");
        }
        return mReactInstanceManager;
    }

    public synchronized boolean hasInstance() {
        return mReactInstanceManager != null;
    }

    /**
     * Neither this nor getJSMainModuleName is read when the manager is built here, so developer
     * support changes nothing.
     */
    public abstract boolean getUseDeveloperSupport();

    protected String getJSMainModuleName() {
        return "index.android";
    }

    protected @Nullable String getJSBundleFile() {
        return null;
    }

    protected abstract List<ReactPackage> getPackages();
}
