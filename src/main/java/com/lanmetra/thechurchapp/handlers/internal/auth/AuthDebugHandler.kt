package com.lanmetra.thechurchapp.handlers.internal.auth

import android.content.Context
import com.google.gson.JsonObject
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.lanmetra.thechurchapp.auth.AuthProvider
import com.lanmetra.thechurchapp.auth.AuthToken
import com.lanmetra.thechurchapp.dataObjects.SessionConstants
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler
import com.lanmetra.util.AppRuntime
import com.lanmetra.util.JsonUtils

/**
 * AuthDebugHandler allows the app to use pre-existing auth tokens.
 */
class AuthDebugHandler : NavigationHandler() {
    @Expose
    @SerializedName("tokens")
    var customTokens: JsonObject? = null

    /**
     * activateTokens reads the pre-existing tokens and configures the app with them.
     */
    private fun activateTokens() {
        if (customTokens == null) return

        if (customTokens!!.has("guest_token")) {
            val guestToken: String? = JsonUtils.getString(customTokens, "guest_token")
            if (AppRuntime.getInstance().primaryEnvironment.sessionConstants == null) {
                AppRuntime.getInstance().primaryEnvironment.sessionConstants = SessionConstants()
            }
            AppRuntime.getInstance().primaryEnvironment.sessionConstants.setGuestToken(guestToken)
        }

        if (customTokens!!.has("sap_token")) {
            val sapToken: String? = JsonUtils.getString(customTokens, "sap_token")
            AppRuntime.getInstance().primaryEnvironment.appUser.setSapToken(sapToken)
            AppRuntime.getInstance().secondaryEnvironment.appUser.setSapToken(sapToken)
        }

        if (customTokens!!.has("access_token")) {
            val accessToken: String? = JsonUtils.getString(customTokens, "access_token")
            if (accessToken != null) {
                val token = AuthToken()
                token.token = accessToken
                token.type = "Bearer"

                val primaryManager = AppRuntime.getInstance().primaryEnvironment.authManager
                if (primaryManager != null) {
                    primaryManager.provider?.setToken(token)
                }
                AppRuntime.getInstance().primaryEnvironment.authManager?.provider?.save()

                val secondaryManager = AppRuntime.getInstance().secondaryEnvironment.authManager
                if (secondaryManager != null) {
                    secondaryManager.provider?.setToken(token)
                }
                AppRuntime.getInstance().secondaryEnvironment.authManager?.provider?.save()
            } else {
                AppRuntime.getInstance().primaryEnvironment.authManager?.provider?.setSignedIn(false)
                AppRuntime.getInstance().secondaryEnvironment.authManager?.provider?.setSignedIn(false)
            }
        }

        val manager: AuthProvider? =
            AppRuntime.getInstance().secondaryEnvironment.authManager.provider
                ?: AppRuntime.getInstance().primaryEnvironment.authManager.provider

        manager?.setInitialized(true)
    }

    override fun navigate(context: Context, requestCode: Int, flags: Int) {
        // this handler is for internal use only
        activateTokens()
    }
}
