package com.lanmetra.util.cache

/** A LocalCache entry, named by its key (a URL or an image key). */
data class CacheItem(val key: String)
