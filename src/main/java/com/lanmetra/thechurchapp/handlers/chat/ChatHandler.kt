/*
 * Routes navigation to the React-Native chat screen without popping to the main tabs before deep
 * links. The fragment is built on first request and cached until resetFragment clears it.
 * Navigation fills in a missing auth provider id, then either hands the module command to an
 * already open ChatActivity or falls back to the base navigation.
 */
package com.lanmetra.thechurchapp.handlers.chat

import android.content.Context
import android.os.Bundle
import com.lanmetra.thechurchapp.ReactPlatformBridge
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment
import com.lanmetra.thechurchapp.handlers.common.HandlerType
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandler
import com.lanmetra.util.ApplicationInstance

class ChatHandler : ReactNativeHandler {

    /**
     * Always true, so the base getProps passes the access and sap tokens.
     */
    override fun isContentDomainAuthorized(): Boolean {
        return true
    }

    override fun shouldPopToMainTabsBeforeDeepLink(): Boolean {
        return false
    }

    override fun getTargetActivityClass(): Class<*> {
        return ChatActivity::class.java
    }

    override fun getFragment(): HandlerFragment? {
        if (fragment == null) {
            fragment = ChatFragment(this)
        }
        return fragment
    }

    override fun resetFragment() {
        fragment = null
    }

    constructor() {
        type = HandlerType.Chat
        handlerName = JSON_VALUE
    }

    override fun navigate(context: Context?, requestCode: Int, flags: Int) {
        // set auth provider id
        if (authProviderId == null) {
            // Taken from the root instance, while the base props look the id up through the
            // current instance.
            val authProvider = ApplicationInstance.getRootInstance().authManager.provider
            authProviderId = authProvider?.id
        }

        if (context is ChatActivity) {
            ReactPlatformBridge.sendModuleCommand(moduleCommand)
        } else {
            super.navigate(context, requestCode, flags)
        }
    }

    private var fragment: HandlerFragment? = null

    override fun getProps(): Bundle {
        val props = super.getProps()
        // Overwrites the "url" value, which the base props set to the feed URI, with the chat
        // provider's URL.
        props.putString("url", ApplicationInstance.getChatProviderInstance().getChatUrl())
        return props
    }

    companion object {
        const val JSON_VALUE = "chat"
    }
}
