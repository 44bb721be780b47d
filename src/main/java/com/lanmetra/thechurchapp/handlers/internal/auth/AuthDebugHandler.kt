/*
 * Applies auth tokens from the handler's JSON to the running app when navigated to, instead of
 * opening a screen. navigate calls activateTokens, which reads optional guest, sap and access
 * tokens from customTokens. The guest token goes to the root instance only, while the sap and
 * access tokens go to both the root and the current instance. It finishes by marking an auth
 * provider initialized, preferring the current instance's provider over the root's.
 */
package com.lanmetra.thechurchapp.handlers.internal.auth

import android.content.Context
import com.google.gson.JsonObject
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.lanmetra.thechurchapp.auth.AuthProvider
import com.lanmetra.thechurchapp.auth.AuthToken
import com.lanmetra.thechurchapp.dataObjects.SessionConstants
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler
import com.lanmetra.util.ApplicationInstance
import com.lanmetra.util.JsonUtils

/**
 * AuthDebugHandler allows the app to use pre-existing auth tokens.
 */
class AuthDebugHandler : NavigationHandler() {
    /**
     * Set from the "tokens" JSON key; each of its keys is optional and is handled on its own.
     */
    @Expose
    @SerializedName("tokens")
    var customTokens: JsonObject? = null

    /**
     * activateTokens reads the pre-existing tokens and configures the app with them.
     */
    private fun activateTokens() {
        // With no tokens object this returns before any provider is marked initialized.
        if (customTokens == null) return

        if (customTokens!!.has("guest_token")) {
            val guestToken: String? = JsonUtils.getString(customTokens, "guest_token")
            // Session constants are created on demand, and only on the root instance, before the
            // guest token is stored.
            if (ApplicationInstance.getRootInstance().sessionConstants == null) {
                ApplicationInstance.getRootInstance().sessionConstants = SessionConstants()
            }
            ApplicationInstance.getRootInstance().sessionConstants.guestToken = guestToken
        }

        if (customTokens!!.has("sap_token")) {
            val sapToken: String? = JsonUtils.getString(customTokens, "sap_token")
            ApplicationInstance.getRootInstance().appUser.setSapToken(sapToken)
            ApplicationInstance.getCurrentInstance().appUser.setSapToken(sapToken)
        }

        if (customTokens!!.has("access_token")) {
            val accessToken: String? = JsonUtils.getString(customTokens, "access_token")
            // If the access token value read is null, both providers are signed out rather than
            // given a token.
            if (accessToken != null) {
                // One Bearer token object is shared by the root and current providers; each
                // provider saves it right after setting it.
                val token = AuthToken()
                token.token = accessToken
                token.type = "Bearer"

                val rootAuthManager = ApplicationInstance.getRootInstance().authManager
                if (rootAuthManager != null) {
                    rootAuthManager.provider?.setToken(token)
                }
                ApplicationInstance.getRootInstance().authManager?.provider?.save()

                val currentAuthManager = ApplicationInstance.getCurrentInstance().authManager
                if (currentAuthManager != null) {
                    currentAuthManager.provider?.setToken(token)
                }
                ApplicationInstance.getCurrentInstance().authManager?.provider?.save()
            } else {
                ApplicationInstance.getRootInstance().authManager?.provider?.setSignedIn(false)
                ApplicationInstance.getCurrentInstance().authManager?.provider?.setSignedIn(false)
            }
        }

        // The current instance's provider wins; the root's is used only when the current one is
        // null.
        val provider: AuthProvider? =
            ApplicationInstance.getCurrentInstance().authManager.provider
                ?: ApplicationInstance.getRootInstance().authManager.provider

        provider?.setInitialized(true)
    }

    /**
     * Context, request code and flags are ignored; nothing is launched.
     */
    override fun navigate(context: Context, requestCode: Int, flags: Int) {
        // this handler is for internal use only
        activateTokens()
    }
}
