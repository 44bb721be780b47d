/*
 * Ties one React delegate to the lifecycle of a single activity: resume and pause events for that
 * activity are forwarded to the delegate, and events for any other activity are ignored. When that
 * activity is destroyed, the delegate gets onHostDestroy, the reference is dropped and the
 * callbacks unregister themselves from the application, so they do not outlive the activity.
 */
package com.lanmetra.thechurchapp

import android.app.Activity
import android.app.Application
import android.os.Bundle

import com.facebook.react.ReactDelegate
import com.lanmetra.util.ReactDelegateUtils

internal class CommonModuleLifecycle(private val activity: Activity, private var delegate: ReactDelegate?) : Application.ActivityLifecycleCallbacks {
    override fun onActivityDestroyed(activity: Activity) {
        if (this.activity == activity) {
            delegate?.onHostDestroy()
            delegate = null
            TheChurchApp.getInstance().unregisterActivityLifecycleCallbacks(this)
        }
    }

    override fun onActivityResumed(activity: Activity) {
        if (this.activity == activity) {
            delegate?.onHostResume()
        }
    }

    override fun onActivityPaused(activity: Activity) {
        if (this.activity == activity) {
            ReactDelegateUtils.pause(delegate, this.activity)
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

}
