package com.lanmetra.util

import com.bumptech.glide.Glide
import com.lanmetra.thechurchapp.TheChurchApp

/** Owner of the app's in-memory resource caches. */
class ResourceManager private constructor() {
    /** Drops the images held in memory, so a restarted app loads them afresh. Main thread only. */
    fun clearAll() {
        // Glide requires clearMemory on the main thread. The disk cache is left as it is.
        Glide.get(TheChurchApp.getAppContext()).clearMemory()
    }

    companion object {
        private val instance = ResourceManager()

        @JvmStatic
        fun getInstance(): ResourceManager = instance
    }
}
