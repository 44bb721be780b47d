/*
 * Navigation handler for search that carries two flags, app search and media search, both true by
 * default. The flags take part in equality and are passed to React Native as props. They are also
 * written to and read from a Parcel after the base handler's fields. Navigating reuses the open
 * SearchActivity by sending its module command only when that activity's current handler equals
 * this one; otherwise the base navigation runs.
 */
package com.lanmetra.thechurchapp.handlers.search

import android.content.Context
import android.os.Bundle
import android.os.Parcel
import com.google.gson.annotations.Expose
import com.lanmetra.thechurchapp.FragmentHostActivity
import com.lanmetra.thechurchapp.ReactPlatformBridge
import com.lanmetra.thechurchapp.TheChurchApp
import com.lanmetra.thechurchapp.handlers.common.ActionHandler
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment
import com.lanmetra.thechurchapp.handlers.common.HandlerType
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandler

class SearchHandler : ReactNativeHandler() {
    @Expose
    var appSearchEnabled: Boolean

    @Expose
    var mediaSearchEnabled: Boolean
    private var fragment: HandlerFragment? = null

    init {
        type = HandlerType.Search
        handlerName = JSON_VALUE
        appSearchEnabled = true
        mediaSearchEnabled = true
    }

    override fun equals(other: ActionHandler?): Boolean {
        if (super.equals(other) && other is SearchHandler) {
            // Two search handlers match only if the base comparison passes and both flags agree;
            // for example, one with media search off differs from a default handler.
            return appSearchEnabled == other.appSearchEnabled && mediaSearchEnabled == other.mediaSearchEnabled
        }
        return false
    }

    override fun getFragment(): HandlerFragment {
        // Cached until resetFragment clears it.
        fragment = fragment ?: SearchFragment(this)
        return fragment!!
    }

    override fun getProps(): Bundle {
        val props = super.getProps()

        // Pass the search flags to React Native as props.
        props.putBoolean("appSearchEnabled", appSearchEnabled)
        props.putBoolean("mediaSearchEnabled", mediaSearchEnabled)
        return props
    }

    override fun getTargetActivityClass(): Class<*> {
        return SearchActivity::class.java
    }

    override fun navigate(context: Context?, requestCode: Int, flags: Int) {
        // The current handler is looked up from the app's current activity, not from the context
        // passed in.
        val activity = TheChurchApp.getCurrentActivity()
        val currentHandler = if (activity is FragmentHostActivity) activity.getCurrentHandler() else null

        // If we're already in the right activity for this same search handler, send the module command to React Native
        if (context is SearchActivity && equals(currentHandler)) {
            ReactPlatformBridge.sendModuleCommand(moduleCommand)
        } else {
            super.navigate(context, requestCode, flags)
        }
    }

    override fun readFromParcel(parcel: Parcel) {
        super.readFromParcel(parcel)
        // Order must match writeToParcel: app flag first, then media flag. Any positive int reads
        // as true, so the written 1 and 0 come back as true and false.
        appSearchEnabled = parcel.readInt() > 0
        mediaSearchEnabled = parcel.readInt() > 0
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

    public override fun writeToParcel(parcel: Parcel, flags: Int) {
        super.writeToParcel(parcel, flags)
        parcel.writeInt(if (appSearchEnabled) 1 else 0)
        parcel.writeInt(if (mediaSearchEnabled) 1 else 0)
    }

    companion object {
        const val JSON_VALUE = "search"
    }
}
