// Stand-in for Facebook's SoLoader: no JS engine runs on the JVM, so there are no native libraries to load.
package com.facebook.soloader;

import android.content.Context;
import android.util.Log;

public class SoLoader {
    public static void init(Context context, boolean nativeExopackage) {
        Log.i("SoLoader", "No native libraries to load for " + context.getPackageName());
    }
}
