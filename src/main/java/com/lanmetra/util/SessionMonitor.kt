package com.lanmetra.util

import com.lanmetra.thechurchapp.TheChurchApp

/**
 * Records the analytics session times in the app preferences: when the session started, and when
 * it last paused (which is also its end until it resumes). TheChurchApp.clearAnalyticsSessionPrefs
 * clears them.
 */
object SessionMonitor {
    private const val KEY_SESSION_START = "analytics_session_start"
    private const val KEY_SESSION_END = "analytics_session_end"
    private const val KEY_LAST_PAUSE = "analytics_last_pause"

    /** Stamps the session start once; a start kept from an earlier process is left as it is. */
    fun initialize() {
        val prefs = TheChurchApp.getPreferences()
        if (!prefs.contains(KEY_SESSION_START)) {
            prefs.edit().putLong(KEY_SESSION_START, AppInfo.currentTime()).apply()
        }
    }

    fun onSessionPause() {
        val now = AppInfo.currentTime()
        TheChurchApp.getPreferences().edit()
            .putLong(KEY_LAST_PAUSE, now)
            .putLong(KEY_SESSION_END, now)
            .apply()
    }
}
