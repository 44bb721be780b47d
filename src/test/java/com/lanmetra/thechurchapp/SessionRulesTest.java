/*
 * Robolectric tests of TheChurchApp's session rules: restarting after a long pause, recording no
 * pause for a splash that made no session, and counting a launch once per move to the foreground.
 * The class config instruments com.lanmetra.util, so the clock AppInfo reads advances with
 * ShadowSystemClock.advanceBy. Pause and resume are called as static methods, so the time between
 * them is set only by advancing the clock.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.lanmetra.testing.ContentServerProcess;

import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

/** AppInfo's wall clock follows Robolectric's clock once its package is instrumented. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lanmetra.util")
public class SessionRulesTest {
    @BeforeClass
    public static void startServer() throws Exception {
        // Started but not kept; these tests never read its output.
        ContentServerProcess.start();
    }

    @Test
    public void aPauseOfMoreThanTwelveHoursRestartsTheAppAndAShorterOneDoesNot() {
        Application app = RuntimeEnvironment.getApplication();
        TheChurchApp.onSessionPause();
        // 11 hours is under the twelve-hour limit, so resuming starts no activity.
        ShadowSystemClock.advanceBy(Duration.ofHours(11));
        TheChurchApp.onSessionResume(app);
        assertNull(shadowOf(app).getNextStartedActivity());

        TheChurchApp.onSessionPause();
        // 13 hours passes the limit. SplashActivity is started with FLAG_ACTIVITY_CLEAR_TASK, so
        // the task is cleared and the app starts over.
        ShadowSystemClock.advanceBy(Duration.ofHours(13));
        TheChurchApp.onSessionResume(app);
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertNotNull(restart);
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void aSplashThatMadeNoSessionResumeRecordsNoPauseWhenItStops() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class);
        // Calling finish before create makes the splash stop without ever making a session.
        splash.get().finish();
        splash.create().start().stop();
        assertFalse(TheChurchApp.getPreferences().contains("analytics_last_pause"));
    }

    @Test
    public void aLaunchIsCountedOnceWhileTheAppComesToTheForeground() {
        // Marks the app as in the foreground first. The two MainActivity starts that follow must
        // then add exactly one to the count.
        TheChurchApp.setInForeground();
        int before = TheChurchApp.getLaunchCount();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("appKey", "VP6NFC");
        Robolectric.buildActivity(MainActivity.class, intent).create().start();
        Robolectric.buildActivity(MainActivity.class, intent).create().start();
        assertEquals(before + 1, TheChurchApp.getLaunchCount());
    }
}
