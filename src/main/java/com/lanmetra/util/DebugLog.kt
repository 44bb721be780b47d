package com.lanmetra.util

import android.util.Log
import com.lanmetra.thechurchapp.api.ApiConfig

/** Logcat output that only debug apps write. */
object DebugLog {
    @JvmStatic
    fun log(tag: String, message: String?) {
        // Release builds write nothing.
        if (ApiConfig.isDebugApp) {
            // Log.d takes a non-null message, so null is written as the text "null".
            Log.d(tag, message ?: "null")
        }
    }
}
