/*
 * Names three connection states: online, limited and offline.
 */
package com.lanmetra.util

enum class ConnectionState {
    Online,
    Limited,
    Offline
}
