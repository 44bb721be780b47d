package com.lanmetra.util

import android.net.Uri

/** Helpers for the app's requests and links. */
object NetworkUtils {
    /** The app-wide request headers as name to value (headers without a value are left out). */
    @JvmStatic
    fun getHeaders(): Map<String, String> {
        // Keeps the order in which the headers were added.
        val map = LinkedHashMap<String, String>()
        for (header in RequestHeaders.getAll()) {
            // Headers whose value is null are skipped.
            header.value?.let { map[header.name] = it }
        }
        return map
    }

    /** Parts of the app's handler link (see NavigationHandler.getSapHandlersFromUri). */
    const val SAP_SCHEME = "sap"
    const val SAP_PATH = "handler"
    const val SAP_DATA = "data"
    const val APP_HOST = "platform.example"

    /** `sap://handler?...` */
    @JvmStatic
    fun isSapUri(uri: Uri?): Boolean =
        uri != null && SAP_SCHEME.equals(uri.scheme, true) && SAP_PATH.equals(uri.host, true)

    /** `https://platform.example/handler?...` (or a subdomain): the same link over https. */
    @JvmStatic
    fun isAppUri(uri: Uri?): Boolean {
        // Lowercased because the host is compared exactly below. A null uri or host gives false.
        val host = uri?.host?.lowercase() ?: return false
        // The leading dot in the suffix keeps "otherplatform.example" from matching. The path must
        // be exactly one segment, "handler".
        return "https".equals(uri.scheme, true) &&
            (host == APP_HOST || host.endsWith(".$APP_HOST")) &&
            uri.pathSegments == listOf(SAP_PATH)
    }
}
