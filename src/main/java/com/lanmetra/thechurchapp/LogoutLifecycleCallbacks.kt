/*
 * Sends a logout command to the Common React module at the next resume of a MainActivity, then
 * unregisters itself so it acts once. The props carry the access token (possibly null), the
 * current instance's appKey and a moduleCommand bundle named logout, and setupCommonModule
 * rebuilds the Common module in that activity with them; resumes of other activities are ignored.
 */
package com.lanmetra.thechurchapp

import android.app.Activity
import android.app.Application
import android.os.Bundle

import com.lanmetra.util.ApplicationInstance

class LogoutLifecycleCallbacks(private val accessToken: String?) : Application.ActivityLifecycleCallbacks {
    override fun onActivityResumed(activity: Activity) {
        if (activity is MainActivity) {
            val bundle: Bundle = Bundle()
            bundle.putString("accessToken", accessToken)
            bundle.putString("appKey", ApplicationInstance.getCurrentInstance().appKey)
            val moduleCommand: Bundle = Bundle()
            moduleCommand.putString("name", "logout")
            bundle.putBundle("moduleCommand", moduleCommand)
            ReactPlatformBridge.setupCommonModule(activity, bundle)
            TheChurchApp.getInstance().unregisterActivityLifecycleCallbacks(this)
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
}
