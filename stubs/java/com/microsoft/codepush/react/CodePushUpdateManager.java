// Stand-in for CodePush's CodePushUpdateManager: the update service can't be reached, so it only reads the package a previous update left in the files dir.
package com.microsoft.codepush.react;

import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class CodePushUpdateManager {
    private final String mDocumentsDirectory;

    public CodePushUpdateManager(String documentsDirectory) {
        mDocumentsDirectory = documentsDirectory;
    }

    public @Nullable JSONObject getCurrentPackage() {
        String packageHash = getCurrentPackageHash();
        return packageHash == null ? null : readJson(new File(getPackageFolder(packageHash), "app.json"));
    }

    @Nullable String getCurrentPackageBundlePath(String bundleFileName) {
        String packageHash = getCurrentPackageHash();
        JSONObject currentPackage = getCurrentPackage();
        if (packageHash == null || currentPackage == null) {
            return null;
        }
        String relativeBundlePath = currentPackage.optString("bundlePath", bundleFileName);
        return new File(getPackageFolder(packageHash), relativeBundlePath).getAbsolutePath();
    }

    private @Nullable String getCurrentPackageHash() {
        JSONObject info = readJson(new File(new File(mDocumentsDirectory, "CodePush"), "codepush.json"));
        return info == null ? null : info.optString("currentPackage", null);
    }

    private File getPackageFolder(String packageHash) {
        return new File(new File(mDocumentsDirectory, "CodePush"), packageHash);
    }

    private static @Nullable JSONObject readJson(File file) {
        if (!file.isFile()) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                text.append(line).append('\n');
            }
            return new JSONObject(text.toString());
        } catch (IOException | JSONException e) {
            return null;
        }
    }
}
