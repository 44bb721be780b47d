/*
 * Sends analytics to Firebase Analytics, but only while the global AppRuntime.instance.isEnabled
 * flag is true. setUserProperties gathers device and install details into a string map and stores
 * each entry as a user property. logEvent copies the caller's details and adds the current session
 * and app key. It then hands the map to sendEvent, which converts it to a Bundle before logging.
 */
package com.lanmetra.util

import android.os.Bundle
import com.lanmetra.thechurchapp.TheChurchApp
import com.lanmetra.thechurchapp.api.ApiConfig
import java.util.HashMap
import kotlin.math.min

object AnalyticsTracker {
    /**
     * Values may be null, for example root_appkey when there is no root instance;
     * setUserProperties passes them on unchanged.
     */
    private fun collectDeviceParams(): HashMap<String, String?> {
        val params = HashMap<String, String?>()

        val rootInstance = ApplicationInstance.getRootInstance()
        params["root_appkey"] = rootInstance?.appKey
        params["app_version"] = "5.19.0"
        params["device_language"] = java.util.Locale.getDefault().toString()
        params["device_model"] = android.os.Build.MODEL
        params["device_os"] = "Android"
        params["device_os_version"] = android.os.Build.VERSION.RELEASE
        params["device_resolution"] = DeviceInfo.getResolution()
        params["device_timezone_offset"] = DeviceInfo.getTimezoneOffset()
        params["device_type"] = DeviceInfo.getDeviceType()
        params["user_install_id"] = ActivityUtils.getUserInstallId()
        // The debug key is added only when ApiConfig.isAppUtility is true, so otherwise the key is
        // absent from the map.
        val isAppUtility = ApiConfig.isAppUtility
        if (isAppUtility) {
            params["app_debug_apputility"] = if (isAppUtility) "1" else "0"
        }
        return params
    }

    private fun sendEvent(name: String, eventDetails: HashMap<String, Any?>) {
        val params = Bundle()
        for (detail in eventDetails) {
            val key = detail.key
            val value = detail.value

            // Strings are cut to their first 100 characters, so a 250-character value keeps
            // characters 0 to 99. Values of any other type, including null, Long and Double, are
            // dropped from the bundle.
            if (value is String) {
                params.putString(key, value.substring(0, min(100, value.length)))
            } else if (value is Boolean) {
                params.putBoolean(key, value)
            } else if (value is Int) {
                params.putInt(key, value)
            } else if (value is Float) {
                params.putFloat(key, value)
            }
        }

        TheChurchApp.getFirebaseAnalytics().logEvent(name, params)
    }

    fun setUserProperties() {
        if (!AppRuntime.instance.isEnabled) {
            return
        }

        val properties = collectDeviceParams()
        val analytics = TheChurchApp.getFirebaseAnalytics()
        for (property in properties) {
            analytics.setUserProperty(property.key, property.value)
        }
    }

    fun logEvent(event: String, details: HashMap<String, Any?>?) {
        if (!AppRuntime.instance.isEnabled) {
            return
        }

        val eventDetails = HashMap<String, Any?>()
        if (details != null) {
            eventDetails.putAll(details)
        }
        // These keys are written after putAll, so session_id and active_appkey replace any
        // same-named keys from the caller. Both fall back to an empty string when there is no
        // current instance, so the keys are always present.
        val sessionId = ApplicationInstance.getCurrentInstance()?.getSessionId() ?: ""
        eventDetails["session_id"] = sessionId
        eventDetails["active_appkey"] = ApplicationInstance.getCurrentInstance()?.appKey ?: ""
        sendEvent(event, eventDetails)
    }
}
