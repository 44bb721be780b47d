/*
 * Builds React root views that can let touches fall through to the views beneath them. The current
 * value of passThroughTouches is copied into each new root view.
 */
package com.lanmetra.thechurchapp

import android.app.Activity
import android.os.Bundle
import com.facebook.react.ReactDelegate
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactRootView

class PassThroughReactDelegate(
    activity: Activity?,
    host: ReactNativeHost?,
    appName: String,
    launchOptions: Bundle?
) : ReactDelegate(activity, host, appName, launchOptions) {

    var passThroughTouches: Boolean = false

    /**
     * The view that super creates is used only for its context, and then it is dropped. The flag
     * is copied once, so changing passThroughTouches later does not affect views that already
     * exist.
     */
    override fun createRootView(): ReactRootView {
        val context = super.createRootView().context
        val view = PassThroughReactRootView(context)
        view.passThroughTouches = passThroughTouches
        return view
    }
}
