package com.lanmetra.util

/** Whether one of the app's activities is currently resumed. */
object ActivityTracker {
    /**
     * Volatile, so reads on another thread see the latest resume or pause.
     */
    @Volatile
    var isActivityResumed = false
        private set

    fun onActivityResumed() {
        isActivityResumed = true
    }

    fun onActivityPaused() {
        isActivityResumed = false
    }
}
