package com.lanmetra.util

import com.lanmetra.thechurchapp.TheChurchApp

/**
 * Records the analytics session times in the app preferences: when the session started (the
 * process start), when it last paused and, until it resumes, when it ended. A launch clears them
 * through TheChurchApp.clearAnalyticsSessionPrefs, so the start is written again at the next pause.
 */
object SessionMonitor {
    private const val KEY_SESSION_START = "analytics_session_start"
    private const val KEY_SESSION_END = "analytics_session_end"
    private const val KEY_LAST_PAUSE = "analytics_last_pause"

    /**
     * Stays 0 until initialize runs; a pause then records its own time as the start.
     */
    private var sessionStart = 0L

    fun initialize() {
        sessionStart = AppInfo.currentTime()
    }

    fun onSessionPause() {
        val prefs = TheChurchApp.getPreferences()
        val now = AppInfo.currentTime()
        val editor = prefs.edit()
        // The start is written only once until the launch clears the preferences again.
        if (!prefs.contains(KEY_SESSION_START)) {
            editor.putLong(KEY_SESSION_START, if (sessionStart > 0) sessionStart else now)
        }
        // The end always equals the last pause; apply() writes to disk asynchronously.
        editor.putLong(KEY_LAST_PAUSE, now).putLong(KEY_SESSION_END, now).apply()
    }
}
