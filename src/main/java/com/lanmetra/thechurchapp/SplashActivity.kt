/*
 * Runs once at launch. It prepares the window and launch bookkeeping, then either hands off to
 * AppUtilityActivity or resumes the session, routes to the main screen, dispatches any deep link
 * or notification carried by the launching intent, and finishes. Deep links are resolved in a
 * fixed order: handlers parsed from the intent URI, then an https short link followed through HEAD
 * requests, then notification extras. The sessionResumed flag pairs the session resume in
 * proceedToMain with the pause in onStop.
 */
package com.lanmetra.thechurchapp

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.PixelFormat
import android.net.Uri
import android.os.Bundle
import android.util.DisplayMetrics
import com.lanmetra.util.http.DownloadCallback
import network.HttpRequest
import network.UrlOpener
import com.lanmetra.thechurchapp.api.ApiConfig
import com.lanmetra.thechurchapp.api.AsyncDataUploader
import com.lanmetra.thechurchapp.dataObjects.MetricData
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler
import com.lanmetra.util.AppLogger
import com.lanmetra.util.AppRuntime
import com.lanmetra.util.DeviceInfo
import com.lanmetra.util.HttpUtils
import com.lanmetra.util.JsonUtils

class SplashActivity : Activity() {

    companion object {
        private val TAG = "SplashActivity"
    }

    /**
     * Set only after onSessionResume, so onStop pauses only a session that this activity resumed.
     */
    private var sessionResumed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before the branch below, so both paths clear analytics session prefs and update the
        // launch timestamp.
        setupWindow()
        // Orientation is locked to portrait on phones only; tablets keep their default.
        if (!DeviceInfo.isTablet()) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        }
        if (ApiConfig.isAppUtility) {
            launchAppUtility()
        } else {
            proceedToMain()
        }
    }

    override fun onStop() {
        super.onStop()
        // A splash stop pauses the session only when it matches the resume made before navigation.
        if (sessionResumed) TheChurchApp.onSessionPause()
    }

    private fun setupWindow() {
        logWindowInfo()
        window.setFormat(PixelFormat.RGBA_8888)
        TheChurchApp.clearAnalyticsSessionPrefs()
        TheChurchApp.updateLaunchTimestamp()
    }

    private fun launchAppUtility() {
        if (!isFinishing) {
            val intent = Intent(this, AppUtilityActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
            // Finishing keeps the splash out of the back stack.
            finish()
        }
    }

    private fun proceedToMain() {
        if (isFinishing) return

        TheChurchApp.onSessionResume(this)
        sessionResumed = true
        navigateFromIntent()
        finish()
    }

    private fun navigateFromIntent() {
        // If the app is already in the foreground, MainActivity is relaunched with CLEAR_TOP.
        // Otherwise home is opened only when shouldOpenHome allows it.
        if (TheChurchApp.isInForeground()) {
            MainActivity.launch("VP6NFC", this, Intent.FLAG_ACTIVITY_CLEAR_TOP)
        } else if (shouldOpenHome()) {
            NavigationHandler.navigate("home", null, TheChurchApp.getAppContext())
        }

        val uri: Uri? = intent.data

        // Links carried by the intent URI are queued first; only when none are found is the URI
        // treated as an https short link, and only when neither applies are the notification
        // extras read.
        var handled = handleSapUri(uri)
        if (!handled) {
            handled = handleHttpsUri(uri)
        }
        if (!handled) {
            handleNotificationIntent(intent)
        }
    }

    private fun handleSapUri(uri: Uri?): Boolean {
        val handlers = NavigationHandler.getSapHandlersFromUri(uri)
        return if (JsonUtils.hasItems(handlers)) {
            NavigationHandler.queueSapHandlers(handlers)
            true
        } else {
            false
        }
    }

    private fun handleHttpsUri(uri: Uri?): Boolean {
        // Returns true as soon as the request is dispatched, whatever its outcome, so any https
        // URI skips the notification extras.
        if (uri == null || uri.scheme != "https") return false
        val request = HttpRequest()
        // Redirects are not followed, so the Location target arrives in onRedirect instead of
        // being fetched.
        request.followRedirects = false
        request.method = "HEAD"
        AppRuntime.createDownloader(RedirectCallback(request, this, uri))
            .download(uri.toString(), null, request)
        return true
    }

    class RedirectCallback(
        private val request: HttpRequest,
        private val activity: SplashActivity,
        private val uri: Uri
    ) : DownloadCallback() {

        override fun onRedirect(url: String) {
            val nextUri = JsonUtils.parseUri(TAG, url)
            // When the redirect target yields handlers, they are queued and the original short
            // link is opened.
            if (activity.handleSapUri(nextUri)) {
                UrlOpener.open(uri.toString())
            }
        }

        /**
         * Some links resolve via an `X-Sap-Short-Url` header instead of a redirect.
         * Pull the long URI out of the header, fire a second HEAD at it, and let
         * DeepLinkCallback dispatch the destination.
         */
        override fun onResponse(
            body: ByteArray?, statusCode: Int, headers: Map<String, String>?,
            success: Boolean, fromCache: Boolean
        ) {
            val longUriStr = headers?.get("X-Sap-Short-Url")
            val nextUri = JsonUtils.parseUri(TAG, longUriStr)
            // Nothing happens on an error status or when the header is missing or unparsable. The
            // same HEAD request with redirects off is reused.
            if (!HttpUtils.isErrorStatus(statusCode) && nextUri != null) {
                AppRuntime.createDownloader(DeepLinkCallback(activity, nextUri))
                    .download(nextUri.toString(), null, request)
            }
        }
    }

    class DeepLinkCallback(
        private val activity: SplashActivity,
        private val uri: Uri
    ) : DownloadCallback() {
        override fun onRedirect(url: String) {
            val nextUri = JsonUtils.parseUri(TAG, url)
            // Here uri is the long URI from the header, so that URI is opened instead of the short
            // link.
            if (activity.handleSapUri(nextUri)) {
                UrlOpener.open(uri.toString())
            }
        }
    }

    private fun handleNotificationIntent(intent: Intent) {
        val notificationId = intent.getStringExtra("id")
        // A metric is sent only when the id has text. The metrics_url extra is passed through as
        // it is and may be null.
        if (JsonUtils.hasText(notificationId)) {
            val data = MetricData()
            data.type = "notification_event"
            data.subtype = intent.getStringExtra("subtype")
            data.action = "opened"
            data.id = notificationId
            val metricsUrl = intent.getStringExtra("metrics_url")
            AsyncDataUploader.getInstance().uploadMetric(data, metricsUrl)
        }

        // Runs whether or not the notification id was present.
        val pushHandler = NavigationHandler.getSapHandlerFromIntent(intent)
        pushHandler?.let { NavigationHandler.queueSapHandler(it) }
    }

    private fun logWindowInfo() {
        AppLogger.debug(TAG, packageName)
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        AppLogger.debug(TAG, "${metrics.widthPixels}x${metrics.heightPixels}")
        AppLogger.debug(TAG, metrics.toString())
    }

    // Home is opened unless a pending deep link does not want to pop to the main tabs first.
    private fun shouldOpenHome(): Boolean {
        // Example: with two handlers where one returns false, home is skipped. With no handlers at
        // all, home opens.
        var handlers = NavigationHandler.getSapHandlersFromUri(intent.data)
        if (!JsonUtils.hasItems(handlers)) {
            NavigationHandler.getSapHandlerFromIntent(intent)?.let {
                handlers = listOf(it)
            }
        }
        return if (JsonUtils.hasItems(handlers)) {
            handlers!!.all { it.shouldPopToMainTabsBeforeDeepLink() }
        } else {
            true
        }
    }
}
