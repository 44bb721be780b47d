package com.lanmetra.util

import android.content.Intent
import com.lanmetra.thechurchapp.TheChurchApp

/** Checks on what the device can handle. */
object IntentUtils {
    /** Whether any installed app accepts shared text. */
    @JvmStatic
    fun isShareAvailable(): Boolean {
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain")
        // resolveActivity returns null when no installed activity handles the intent.
        return intent.resolveActivity(TheChurchApp.getAppContext().packageManager) != null
    }
}
