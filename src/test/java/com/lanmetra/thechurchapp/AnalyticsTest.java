/*
 * Checks under Robolectric how the app's analytics reach the Firebase Analytics test log and the
 * local content server. The tests cover the event logged once content is ready, a notification
 * metric and the resume device status that wait in the upload queue for the startup transmit, and
 * strings trimmed to 100 characters while a disabled runtime sends nothing. One content server
 * serves the whole class. Each test notes the server output's length before it acts and reads only
 * what comes after, so requests from earlier tests don't count.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Pair;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.lanmetra.testing.AppDriver;
import com.lanmetra.testing.ContentServerProcess;
import com.lanmetra.thechurchapp.api.AsyncDataUploader;
import com.lanmetra.thechurchapp.dataObjects.MetricData;
import com.lanmetra.util.AnalyticsTracker;
import com.lanmetra.util.AppInfo;
import com.lanmetra.util.AppRuntime;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    /**
     * ContentServerProcess.start runs the server once per JVM and sets tca.api.base_url to it.
     */
    private static ContentServerProcess server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ContentServerProcess.start();
    }

    private static FirebaseAnalytics analytics() {
        return FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Skips events logged before index from and returns the Bundle of the last event with this
     * name, or null. With from = 4, events 0 to 3 are ignored.
     */
    private static Bundle lastEvent(String name, int from) {
        List<Pair<String, Bundle>> events = analytics().getLoggedEvents();
        Bundle found = null;
        for (Pair<String, Bundle> event : events.subList(from, events.size())) {
            if (event.first.equals(name)) found = event.second;
        }
        return found;
    }

    @Test
    public void readyContentIsLoggedWithTheSessionFieldsAndTheDeviceProperties() throws Exception {
        // Counting first limits the lookup to events logged by this launch.
        int before = analytics().getLoggedEvents().size();
        AppDriver.launch(null);

        Bundle event = lastEvent("content_initialized", before);
        assertNotNull(event);
        assertEquals("stub-session-vp6nfc", event.getString("session_id"));
        assertEquals("VP6NFC", event.getString("active_appkey"));
        assertTrue(event.getInt("load_time_ms") >= 0);
        assertEquals(AppInfo.getInstallId(), analytics().getUserProperties().get("user_install_id"));
    }

    @Test
    public void aNotificationMetricAndTheResumeDeviceStatusWaitForTheStartupTransmit() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The output only grows, so substring(mark) holds just the lines printed after this point.
        int mark = server.output().length();
        String id = "notification-" + System.nanoTime();
        Intent opened = new Intent(app, SplashActivity.class).putExtra("id", id).putExtra("subtype", "sermon");
        // The extras id and subtype make the splash screen act as if it were opened from a
        // notification.
        Robolectric.buildActivity(SplashActivity.class, opened).setup();
        // Pausing, waiting and resuming acts out leaving the app and coming back; the resume
        // queues the device status.
        TheChurchApp.onSessionPause();
        Thread.sleep(800);
        TheChurchApp.onSessionResume(app);

        // The no-backup upload_queue preference must come to hold both the notification id and the
        // analytics_launch_count key.
        assertTrue(AppDriver.pump(() -> {
            String queue = TheChurchApp.getNoBackupPreferences().getString("upload_queue", "");
            return queue.contains(id) && queue.contains("analytics_launch_count");
        }, 5000));
        // Queued, but not yet sent: neither the metric nor the device status has reached the
        // server.
        assertFalse(server.output().substring(mark).contains(id));
        assertFalse(server.output().substring(mark).contains("POST /device-status"));

        // Moving the main looper's clock 30 s ahead lets the delayed startup transmit run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(AppDriver.pump(() -> server.output().substring(mark).contains(id)
                && server.output().substring(mark).contains("POST /device-status"), 10000));
        String received = server.output().substring(mark);
        // The check is limited to the text from the first metrics POST onward.
        String metric = received.substring(received.indexOf("POST /metrics"));
        assertTrue(metric, metric.contains("\"type\":\"notification_event\",\"subtype\":\"sermon\",\"action\":\"opened\",\"id\":\"" + id + "\""));
        // Lower-cased so the header matches whatever case the server prints it in.
        assertTrue(metric, metric.toLowerCase().contains("sap-app-version: 5.19.0"));
        // Once the items are sent, the queue key is removed from the preferences.
        assertTrue(AppDriver.pump(() -> !TheChurchApp.getNoBackupPreferences().contains("upload_queue"), 5000));
    }

    @Test
    public void stringsAreCutTo100CharactersAndADisabledRuntimeSendsNothing() throws Exception {
        HashMap<String, Object> details = new HashMap<>();
        details.put("title", "t".repeat(250));
        details.put("count", 3);
        int before = analytics().getLoggedEvents().size();
        AnalyticsTracker.INSTANCE.logEvent("rule_check", details);
        Bundle sent = lastEvent("rule_check", before);
        assertEquals("t".repeat(100), sent.getString("title"));
        assertEquals(3, sent.getInt("count"));
        // The caller's map keeps its 250-character title, so the trimming works on the values
        // sent, not on the map.
        assertEquals(250, ((String) details.get("title")).length());

        int mark = server.output().length();
        MetricData disabledMetric = new MetricData();
        disabledMetric.id = "disabled-" + System.nanoTime();
        MetricData enabledMetric = new MetricData();
        enabledMetric.id = "enabled-" + System.nanoTime();
        // The real runtime is saved and restored in finally, so later tests run with it enabled.
        AppRuntime enabled = AppRuntime.instance;
        AppRuntime.instance = new AppRuntime() {
            @Override
            public boolean isEnabled() {
                return false;
            }
        };
        try {
            AnalyticsTracker.INSTANCE.logEvent("rule_check", details);
            AsyncDataUploader.getInstance().uploadMetric(disabledMetric, null);
            AsyncDataUploader.getInstance().uploadDeviceStatusMetrics();
            AsyncDataUploader.transmitQueuedItems();
        } finally {
            AppRuntime.instance = enabled;
        }
        // Only the first logEvent call counts; the call made while the runtime was disabled logged
        // nothing.
        assertEquals(before + 1, analytics().getLoggedEvents().size());
        // The transmit runs with the runtime enabled again, so the disabled metric staying absent
        // shows it was never queued.
        AsyncDataUploader.transmitQueuedItems();
        AsyncDataUploader.getInstance().uploadMetric(enabledMetric, null);
        assertTrue(AppDriver.pump(() -> server.output().substring(mark).contains(enabledMetric.id), 10000));
        assertFalse(server.output().substring(mark).contains(disabledMetric.id));
        assertFalse(server.output().substring(mark).contains("POST /device-status"));
    }
}
