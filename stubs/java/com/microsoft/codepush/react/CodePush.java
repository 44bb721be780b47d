// Stand-in for CodePush: the update service can't be reached, so the bundle is the one an earlier update installed in the files dir for this app version, else the APK's.
package com.microsoft.codepush.react;

import android.app.ActivityThread;

import androidx.annotation.Nullable;

import org.json.JSONObject;

public class CodePush {
    private static final String ASSETS_BUNDLE_FILE = "index.android.bundle";
    private static @Nullable String sAppVersion;

    public static void overrideAppVersion(String appVersionOverride) {
        sAppVersion = appVersionOverride;
    }

    public static String getJSBundleFile() {
        String filesDir = ActivityThread.currentApplication().getFilesDir().getAbsolutePath();
        CodePushUpdateManager updateManager = new CodePushUpdateManager(filesDir);
        JSONObject currentPackage = updateManager.getCurrentPackage();
        String packageBundle = updateManager.getCurrentPackageBundlePath(ASSETS_BUNDLE_FILE);
        if (currentPackage == null || packageBundle == null || sAppVersion == null
                || !sAppVersion.equals(currentPackage.optString("appVersion", null))) {
            return "assets://" + ASSETS_BUNDLE_FILE;
        }
        return packageBundle;
    }
}
