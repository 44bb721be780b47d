package com.lanmetra.util

import android.net.Uri

/** Helpers for the app's requests and links. */
object NetworkUtils {
    /** The app-wide request headers as name to value (headers without a value are left out). */
    @JvmStatic
    fun getHeaders(): Map<String, String> {
        val map = LinkedHashMap<String, String>()
        for (header in RequestHeaders.getAll()) {
            header.value?.let { map[header.name] = it }
        }
        return map
    }

    @JvmStatic
    fun isSapUri(uri: Uri?): Boolean = TODO("#4")

    @JvmStatic
    fun isAppUri(uri: Uri?): Boolean = TODO("#4")
}
