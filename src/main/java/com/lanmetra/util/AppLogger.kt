package com.lanmetra.util

import android.util.Log

/** Logcat output for app events. */
object AppLogger {
    @JvmStatic
    fun debug(tag: String, message: String?) {
        // A null message is logged as the text "null".
        Log.d(tag, message ?: "null")
    }
}
