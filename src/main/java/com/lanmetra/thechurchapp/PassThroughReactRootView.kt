/*
 * A React root view that can leave touches unconsumed, based on the passThroughTouches flag.
 */
package com.lanmetra.thechurchapp

import android.content.Context
import android.view.MotionEvent
import com.facebook.react.ReactRootView

class PassThroughReactRootView(context: Context) : ReactRootView(context) {

    var passThroughTouches: Boolean = false

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val handled = super.onTouchEvent(event)
        // Super still runs, so React sees every event. Returning false marks the touch as
        // unhandled, so it can reach views behind this one.
        return if (passThroughTouches) false else handled
    }
}
