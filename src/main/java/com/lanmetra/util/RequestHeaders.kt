package com.lanmetra.util

import http.Header

/** The headers the app sends with every request to its API, one value per name. */
object RequestHeaders {
    /**
     * Insertion order is kept; replacing a name keeps its original position.
     */
    private val headers = LinkedHashMap<String, Header>()

    /** Adds the header, replacing an earlier one of the same name. */
    @JvmStatic
    @Synchronized
    fun add(header: Header) {
        headers[header.name] = header
    }

    /**
     * Returns a copy, so callers can iterate while other threads add headers.
     */
    @JvmStatic
    @Synchronized
    fun getAll(): List<Header> = ArrayList(headers.values)
}
