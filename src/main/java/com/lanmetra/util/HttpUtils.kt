package com.lanmetra.util

/** HTTP status helpers. */
object HttpUtils {
    /** Anything outside 2xx and 3xx, including the 0 or negative codes of a failed connection. */
    @JvmStatic
    fun isErrorStatus(statusCode: Int): Boolean = statusCode < 200 || statusCode >= 400
}
