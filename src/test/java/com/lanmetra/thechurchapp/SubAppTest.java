/*
 * Robolectric tests, on a 360 by 1200 dp screen, of opening apps by key: a row in the root app
 * opens a sub app whose loading screen can cancel back to the root, and the app utility screen
 * opens a typed key. AppDriver finds and taps views by their text, and nextIntent reads each
 * started activity's intent once from Robolectric's queue.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.lanmetra.testing.AppDriver;
import com.lanmetra.testing.ContentServerProcess;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.valleyfamilychurch.R;
import com.lanmetra.util.ApplicationInstance;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class SubAppTest {
    /**
     * Runs once before any test in the class, so both tests share one content server.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        ContentServerProcess.start();
    }

    /**
     * Removes and returns the oldest queued intent, or null when none is left, so each call
     * matches one earlier start.
     */
    private static Intent nextIntent() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void anAppRowOpensTheSubAppsTabsAndCancelWhileLoadingReturnsToTheRootApp() throws Exception {
        MainActivity root = (MainActivity) AppDriver.launch(null);
        ApplicationInstance rootInstance = ApplicationInstance.getCurrentInstance();
        AppDriver.pump(() -> AppDriver.find(root.getWindow().getDecorView(), "Youth Ministry") != null, 10000);

        assertTrue(AppDriver.tap(root.getWindow().getDecorView(), "Youth Ministry"));
        // The activity is only created, never resumed, so it is still loading when cancel is
        // pressed.
        ActivityController<SubAppMainActivity> loading = Robolectric.buildActivity(SubAppMainActivity.class, nextIntent()).create();
        loading.get().findViewById(R.id.loading_cancel_button).performClick();
        // Cancel must restart the root with its own key and CLEAR_TOP, and keep the root's
        // ApplicationInstance current.
        Intent restored = nextIntent();
        assertEquals(MainActivity.class.getName(), restored.getComponent().getClassName());
        assertEquals("VP6NFC", restored.getStringExtra("appKey"));
        assertTrue((restored.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertSame(rootInstance, ApplicationInstance.getCurrentInstance());
        loading.destroy();

        assertTrue(AppDriver.tap(root.getWindow().getDecorView(), "Youth Ministry"));
        Activity sub = AppDriver.startNext();
        assertTrue(sub instanceof SubAppMainActivity);
        // This time the sub app is started through AppDriver and waited on until it reports itself
        // initialized.
        assertTrue(AppDriver.pump(((MainActivity) sub)::getInitialized, 15000));
        assertEquals(List.of("Events", "Groups"), AppDriver.tabTitles(sub));
        assertEquals("SUBAPP1", ApplicationInstance.getCurrentInstance().appKey);
        // Links to two apps never match the same tab or menu row.
        String app = "[{\"handler\":\"app\",\"appKey\":\"%s\"}]";
        assertNotEquals(ActionHandler.CreateHandler(String.format(app, "SUBAPP1")), ActionHandler.CreateHandler(String.format(app, "VP6NFC")));
        AppDriver.launch(null);
    }

    @Test
    public void theAppUtilityOpensTheAppKeyTypedIn() {
        AppUtilityActivity utility = Robolectric.buildActivity(AppUtilityActivity.class).setup().get();
        View content = utility.findViewById(android.R.id.content);
        ((EditText) ((ViewGroup) ((ViewGroup) content).getChildAt(0)).getChildAt(0)).setText(" VP6NFC ");
        // The key was typed with a space on each side, and the next assertion expects it without
        // them.
        assertTrue(AppDriver.tap(content, "Open"));
        assertEquals("VP6NFC", nextIntent().getStringExtra("appKey"));
    }
}
