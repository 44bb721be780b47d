package com.lanmetra.util

import com.lanmetra.thechurchapp.TheChurchApp

/** Access to the push registration the app keeps in its preferences. */
object PushUtils {
    /**
     * Preferences key; the code that stores the token must use the same name.
     */
    private const val KEY_PUSH_TOKEN = "PushDeviceToken"

    /** The device's push token, or null before the device has registered. */
    @JvmStatic
    fun getPushToken(): String? = TheChurchApp.getPreferences().getString(KEY_PUSH_TOKEN, null)
}
