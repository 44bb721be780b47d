/*
 * Wraps a React-Native feature module in a navigation handler that keeps a Gson-exposed module
 * command and builds the props bundle for the React root. getProps gathers the feed URL, app keys,
 * auth provider details, tokens gated by isContentDomainAuthorized, the guest token and the brand
 * color, then consumes the pending module command. Parceling writes the command map after the
 * superclass fields, and reading follows the same order.
 */
package com.lanmetra.thechurchapp.handlers.common

import android.os.Bundle
import android.os.Parcel
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.lanmetra.util.ApplicationInstance

/**
 * Handler class which wraps feature modules written in React-Native
 */
open class ReactNativeHandler : NavigationHandler() {

    @SerializedName("moduleCommand")
    @Expose
    var moduleCommand: HashMap<String, String>? = null

    open fun isContentDomainAuthorized(): Boolean {
        val authProvider = ApplicationInstance.getCurrentInstance()
            .authManager.getProvider(authProviderId)
        // False when no provider matches authProviderId or when that provider does not authorize
        // feedUri.
        return authProvider?.isAuthorizedFor(feedUri) == true
    }

    override fun loadData(data: String?): Boolean {
        // Nothing is downloaded: the data argument is ignored and the state is marked complete.
        this.dataState = DataState.DOWNLOAD_COMPLETE
        return true
    }

    open fun getProps(): Bundle {
        val props = Bundle()

        // URL
        props.putString("url", feedUri?.toString())

        // APP KEY
        val appKey = ApplicationInstance.getCurrentInstance().appKey
        props.putString("appKey", appKey)

        // ROOT APP KEY
        val rootAppKey = ApplicationInstance.getRootInstance().appKey
        props.putString("rootAppKey", rootAppKey)

        // TOKEN URL
        val authProvider = ApplicationInstance.getCurrentInstance().authManager.getProvider(authProviderId)
        props.putString("tokenUrl", authProvider?.tokenUrl)

        // AUTH PROVIDER ID
        props.putString("authProviderId", authProviderId)

        // ACCESS TOKEN, SAP TOKEN
        if (isContentDomainAuthorized()) {
            props.putString("accessToken", authProvider?.accessToken)
            props.putString("sapToken", ApplicationInstance.getCurrentInstance().appUser.sapToken)
        } else {
            // The keys are still present, holding null, when the content domain is not authorized.
            props.putString("accessToken", null)
            props.putString("sapToken", null)
        }

        // GUEST TOKEN
        props.putString("guestToken", ApplicationInstance.getCurrentInstance().guestToken)

        // BRAND COLOR
        val palette = ApplicationInstance.getCurrentInstance().displayOptions.getPalette("brand")
        props.putString("brandColor", palette?.primary)

        // MODULE COMMAND
        if (moduleCommand != null) {
            val moduleCommandProp = Bundle()
            // Each entry becomes a string in a nested Bundle, so a command such as {"screen": "x"}
            // reaches React only on the first getProps call after it is set.
            for ((key, value) in moduleCommand!!) {
                moduleCommandProp.putString(key, value)
            }
            props.putBundle("moduleCommand", moduleCommandProp)

            // clear the module command. It's a one-time thing
            moduleCommand = null
        }

        return props
    }

    override fun readFromParcel(parcel: Parcel) {
        super.readFromParcel(parcel)
        // Reads the map that writeToParcel wrote last, so it must come after super; a null map
        // reads back as null.
        moduleCommand = parcel.readHashMap(String::class.java.classLoader) as HashMap<String, String>?
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        super.writeToParcel(parcel, flags)
        parcel.writeMap(moduleCommand)
    }
}
