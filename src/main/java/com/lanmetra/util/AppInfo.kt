package com.lanmetra.util

import com.lanmetra.thechurchapp.TheChurchApp
import java.util.UUID

/** Facts about this installation of the app. */
object AppInfo {
    private const val KEY_INSTALL_ID = "user_install_id"

    /**
     * A random id made on first use and kept in the preferences left out of backups, so a restored
     * device gets its own id.
     */
    @JvmStatic
    @Synchronized
    fun getInstallId(): String {
        // Synchronized, so two first calls cannot make and store two different ids.
        val prefs = TheChurchApp.getNoBackupPreferences()
        prefs.getString(KEY_INSTALL_ID, null)?.let { return it }
        val installId = UUID.randomUUID().toString()
        // apply makes the id readable at once, so later calls return it before it reaches disk.
        prefs.edit().putString(KEY_INSTALL_ID, installId).apply()
        return installId
    }

    /** Wall-clock time in milliseconds. */
    @JvmStatic
    fun currentTime(): Long = System.currentTimeMillis()
}
