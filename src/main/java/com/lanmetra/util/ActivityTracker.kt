package com.lanmetra.util

/** Whether one of the app's activities is resumed, and since when that last changed. */
object ActivityTracker {
    @Volatile
    var isActivityResumed = false
        private set

    @Volatile
    var lastChangeTime = 0L
        private set

    fun onActivityResumed() {
        isActivityResumed = true
        lastChangeTime = AppInfo.currentTime()
    }

    fun onActivityPaused() {
        isActivityResumed = false
        lastChangeTime = AppInfo.currentTime()
    }
}
