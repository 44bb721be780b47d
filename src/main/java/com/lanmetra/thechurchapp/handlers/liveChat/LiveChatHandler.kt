/*
 * Navigation handler for live chat. It lazily builds and caches one LiveChatFragment and launches
 * LiveChatActivity. When it is already inside that activity, it forwards its module command to
 * React Native instead.
 */
package com.lanmetra.thechurchapp.handlers.liveChat

import android.content.Context
import com.lanmetra.thechurchapp.ReactPlatformBridge
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment
import com.lanmetra.thechurchapp.handlers.common.HandlerType
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandler
import com.lanmetra.util.ApplicationInstance

class LiveChatHandler : ReactNativeHandler() {
    private var fragment: HandlerFragment? = null

    init {
        type = HandlerType.LiveChat
        handlerName = JSON_VALUE
    }

    override fun getFragment(): HandlerFragment {
        // Reuses the cached fragment until resetFragment clears it, so repeated calls return the
        // same instance.
        fragment = fragment ?: LiveChatFragment(this)
        return fragment!!
    }

    override fun getTargetActivityClass(): Class<*> {
        return LiveChatActivity::class.java
    }

    override fun navigate(context: Context?, requestCode: Int, flags: Int) {
        // Filled only when unset, from the root instance's provider id, and it stays null if that
        // provider is null.
        if (authProviderId == null) {
            val environment = ApplicationInstance.getRootInstance()

            // Live chat uses the same Auth provider (and user) as the app.
            authProviderId = environment.authManager.provider?.id
        }

        // If we're already in a LiveChatActivity, send the module command to React Native. Otherwise launch the LiveChatActivity.
        if (context is LiveChatActivity) {
            // No new activity is started here; the running React Native screen receives the
            // command.
            ReactPlatformBridge.sendModuleCommand(moduleCommand)
        } else {
            super.navigate(context, requestCode, flags)
        }
    }

    override fun resetFragment() {
        fragment = null
    }

    override fun shouldPopToMainTabsBeforeDeepLink(): Boolean {
        return false
    }

    override fun isContentDomainAuthorized(): Boolean {
        return true
    }

    companion object {
        const val JSON_VALUE = "liveChat"
    }
}
