package com.lanmetra.testing;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.widget.ImageView;

import com.lanmetra.thechurchapp.valleyfamilychurch.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (tools/start): launches the app under Robolectric against the content server that
 * tools/start runs, then prints what the screen shows and the popups shown over it. -Dapp.uri=... is the
 * launching intent's data.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        String uri = System.getProperty("app.uri", "");
        Activity activity = AppDriver.launch(uri.isEmpty() ? null : Uri.parse(uri));
        System.out.println("=== screen ===\n" + (activity == null ? "(no activity started)" : AppDriver.describe(activity)));
        AppDriver.pump(() -> false, 2000);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing()) continue;
            List<String> texts = new ArrayList<>();
            AppDriver.collectTexts(dialog.getWindow().getDecorView(), texts);
            ImageView image = dialog.findViewById(R.id.showcase_image);
            boolean hasImage = image != null && image.isShown() && image.getDrawable() != null;
            System.out.println("=== popup ===\n" + (hasImage ? "[image] " : "") + String.join(" | ", texts));
        }
        for (Activity next; (next = AppDriver.startNext()) != null; ) {
            AppDriver.pump(() -> false, 1500);
            System.out.println("=== opened ===\n" + AppDriver.describe(next));
        }
    }
}
