/*
 * Observable state for a connection bar: whether it shows, whether it can expand, whether it is
 * expanded, and its text. Its actions open the giving page, the media downloads screen, a status
 * page or the website through NavigationHandler, using the current activity.
 */
package com.lanmetra.thechurchapp.dataObjects

import androidx.databinding.BaseObservable
import com.lanmetra.thechurchapp.TheChurchApp
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler
import com.lanmetra.util.AppRuntime

class ConnectionBarData : BaseObservable() {

    /**
     * These are plain properties. Only toggleExpandedState calls notifyChange, so assigning them
     * directly does not refresh bound views.
     */
    var expandable: Boolean = false

    var expanded: Boolean = false

    var text: String? = null

    var visible: Boolean = false

    fun dispatchGiving() {
        NavigationHandler.navigate("externalBrowser", givingUrl, TheChurchApp.getCurrentActivity())
    }

    fun dispatchMediaDownloads() {
        NavigationHandler.navigate("mediaDownloads", null, TheChurchApp.getCurrentActivity())
    }

    fun dispatchStatusPage() {
        NavigationHandler.navigate(
            "externalBrowser",
            "https://status.platform.example/",
            TheChurchApp.getCurrentActivity()
        )
    }

    fun dispatchWebsite() {
        NavigationHandler.navigate("externalBrowser", websiteUrl, TheChurchApp.getCurrentActivity())
    }

    /**
     * Read from the runtime config constants on every access.
     */
    val givingUrl: String?
        get() {
            val config = AppRuntime.instance.config
            return config.constants["giving_url"] as String?
        }

    val websiteUrl: String?
        get() {
            val config = AppRuntime.instance.config
            return config.constants["website_url"] as String?
        }

    fun toggleExpandedState() {
        expanded = !expanded
        notifyChange()
    }
}
