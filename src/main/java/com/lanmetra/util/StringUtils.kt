package com.lanmetra.util

/** Null-safe string helpers. */
object StringUtils {
    /** True when both are null or both hold the same characters. */
    @JvmStatic
    fun equals(first: String?, second: String?): Boolean = first == second
}
