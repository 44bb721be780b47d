package com.lanmetra.util

/** The media player's state (also called PlayerState). */
enum class PlaybackState {
    /**
     * Declaration order fixes each value's ordinal and compareTo order.
     */
    Idle,
    Preparing,
    Prepared,
    Started,
    Paused,
    Seeking,
    Completed,
    Error
}
