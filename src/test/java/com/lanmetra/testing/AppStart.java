package com.lanmetra.testing;

import android.app.Activity;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (tools/start): launches the app under Robolectric against the content server that
 * tools/start runs, then prints what the screen shows. -Dapp.uri=... is the launching intent's data.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        String uri = System.getProperty("app.uri", "");
        Activity activity = AppDriver.launch(uri.isEmpty() ? null : Uri.parse(uri));
        System.out.println("=== screen ===\n" + (activity == null ? "(no activity started)" : AppDriver.describe(activity)));
        for (Activity next; (next = AppDriver.startNext()) != null; ) {
            AppDriver.pump(() -> false, 1500);
            System.out.println("=== opened ===\n" + AppDriver.describe(next));
        }
    }
}
