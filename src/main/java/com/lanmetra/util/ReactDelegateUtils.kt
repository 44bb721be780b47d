package com.lanmetra.util

import android.app.Activity
import com.facebook.react.ReactDelegate

/**
 * Pauses React Native for an activity only when it is the activity React Native is attached to, so a late pause of another one is not taken for it.
 */
object ReactDelegateUtils {
    @JvmStatic
    fun pause(delegate: ReactDelegate?, activity: Activity?) {
        // Null anywhere in the chain (no manager or no context yet) means no attached activity, so
        // nothing is paused.
        val attachedActivity = delegate?.reactInstanceManager?.currentReactContext?.currentActivity
        // Identity comparison: only the very activity React Native holds counts.
        if (delegate != null && activity != null && attachedActivity === activity) {
            delegate.onHostPause()
        }
    }
}
