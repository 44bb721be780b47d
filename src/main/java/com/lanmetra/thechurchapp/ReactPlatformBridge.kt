/*
 * Exposes native app features to the React Native JavaScript side as a native module named
 * ReactPlatformBridge, and pushes native events back to JavaScript. Query methods answer through a
 * Callback, and most view or activity work is posted to the main looper before it touches the
 * current activity. Local broadcasts for logout, media downloads and, on demand, auth results are
 * received here and turned into RCTDeviceEventEmitter events through emitToJs. The companion
 * object owns one shared Common ReactDelegate and its lifecycle callbacks, which setupCommonModule
 * tears down and rebuilds on each call, while sendModuleCommand delivers commands to JavaScript
 * and waits for the React context when none exists yet.
 */
package com.lanmetra.thechurchapp

import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.drawerlayout.widget.DrawerLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.facebook.react.ReactApplication
import com.facebook.react.ReactDelegate
import com.facebook.react.ReactInstanceManager
import com.facebook.react.ReactNativeHost
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.lanmetra.thechurchapp.auth.AuthProvider
import com.lanmetra.thechurchapp.dataObjects.ColorPalette
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions
import com.lanmetra.thechurchapp.handlers.common.ActionHandler
import com.lanmetra.thechurchapp.handlers.common.BarStyle
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem.DownloadState
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary
import com.lanmetra.thechurchapp.media.MediaFragment
import com.lanmetra.thechurchapp.media.MediaPlaybackParams
import com.lanmetra.thechurchapp.media.MediaPlayer
import com.lanmetra.thechurchapp.valleyfamilychurch.R
import com.lanmetra.util.ActivityUtils
import com.lanmetra.util.AnalyticsTracker
import com.lanmetra.util.ApplicationInstance
import com.lanmetra.util.ColorUtils
import com.lanmetra.util.DeviceInfo
import com.lanmetra.util.NetworkUtils
import com.lanmetra.util.PushUtils
import com.lanmetra.util.ViewHelper

import java.util.HashMap

/**
 * The logout and download receivers are registered by the init block when an instance is built and
 * unregistered in invalidate, so they are active for as long as the module instance is.
 */
class ReactPlatformBridge(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    private var handler: NavigationHandler? = null
    fun setHandler(handler: NavigationHandler?) {
        this.handler = handler
    }

    fun getHandler(): NavigationHandler? = handler
    /**
     * Registered only on demand by registerAuthReceiver, which is called from dispatchAction for
     * the appUser authenticate command and from authFailed. authChangedEventReceived unregisters
     * it once a FINISHED event arrives. Other event types, or an absent auth provider, are ignored
     * and leave it registered.
     */
    private val AUTH_PROVIDER_RECEIVER: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val authProvider: AuthProvider? = ApplicationInstance.getCurrentInstance().getAuthManager().getProvider()
            if (authProvider != null) {
                // The result is cast to a non-null EventType, so a missing or differently typed
                // eventType extra throws here.
                val eventType = intent.getSerializableExtra("eventType") as AuthProvider.EventType
                when (eventType) {
                    AuthProvider.EventType.FINISHED -> authChangedEventReceived(intent)
                    else -> {}
                }
            }
        }
    }
    /**
     * The token extra may be absent, in which case null is passed on unchanged.
     */
    private val LOGOUT_EVENT_RECEIVER: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val accessToken: String? = intent.getStringExtra("accessToken")
            logoutEventReceived(accessToken)
        }
    }
    private val MEDIA_DOWNLOAD_EVENT_RECEIVER: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            mediaDownloadEventReceived(intent)
        }
    }
    /**
     * Defers the logout until a MainActivity resumes. A new LogoutLifecycleCallbacks is registered
     * for each broadcast, and each one removes itself after its first MainActivity resume. Two
     * broadcasts before that resume therefore both fire on it, and the second setupCommonModule
     * call replaces the module built by the first.
     */
    fun logoutEventReceived(accessToken: String?) {
        TheChurchApp.getInstance().registerActivityLifecycleCallbacks(LogoutLifecycleCallbacks(accessToken))
    }

    /**
     * The state is looked up in PlaylistLibrary by key instead of being read from the intent, so
     * the event reports the library's current state. An item that is not found counts as UNKNOWN
     * and is reported as none.
     */
    fun mediaDownloadEventReceived(intent: Intent) {
        val downloadKey: String? = intent.getStringExtra("downloadKey")
        val params: WritableMap = Arguments.createMap()
        val status: DownloadState = PlaylistLibrary.getItem(downloadKey)?.downloadState ?: DownloadState.UNKNOWN
        params.putString("status", statusString(status))
        params.putString("key", downloadKey)
        emitToJs(getReactApplicationContext(), "DownloadStatusChanged", params)
    }

    /**
     * Posted to the main thread because it reads fragment state. Insets are filled in only when
     * the current activity is a FragmentHostActivity whose handler's fragment is a MediaFragment
     * with non-null insets; otherwise the callback gets an empty map. Pixels are divided by
     * density to give dp, e.g. a bottom inset of 84 px at density 3.0 gives 28.0.
     */
    @ReactMethod
    fun getSafeAreaInsets(callback: Callback) {
        val runnable: Runnable = Runnable {
            val params: WritableMap = Arguments.createMap()
            val currentActivity: Activity? = TheChurchApp.getCurrentActivity()
            var mediaFragment: MediaFragment? = null
            if (currentActivity is FragmentHostActivity) {
                val handler: NavigationHandler? = currentActivity.getCurrentHandler()
                if (handler != null) {
                    val fragment: HandlerFragment? = handler.getFragment()
                    if (fragment is MediaFragment) {
                        mediaFragment = fragment
                    }
                }
            }
            val density: Float = DeviceInfo.getDisplayMetrics().density
            if (mediaFragment != null) {
                val insets: Rect? = mediaFragment.getSafeAreaInsets()
                if (insets != null) {
                    params.putDouble("bottom", insets.bottom / density.toDouble())
                    params.putDouble("top", insets.top / density.toDouble())
                    params.putDouble("right", insets.right / density.toDouble())
                    params.putDouble("left", insets.left / density.toDouble())
                }
            }
            callback.invoke(params)
        }
        Handler(TheChurchApp.getAppContext().mainLooper)
                .post(runnable)
    }

    /**
     * Answers dark when the theme palette's primary color matches white according to
     * ColorUtils.isSameColor, and light for any other color. It runs on the calling thread.
     */
    @ReactMethod
    fun getTheme(callback: Callback) {
        val palette = ApplicationInstance.getCurrentInstance().displayOptions.getPalette("theme")
        if (ColorUtils.isSameColor(palette.primaryColor, Color.WHITE)) {
            callback.invoke("dark")
        } else {
            callback.invoke("light")
        }
    }

    /**
     * Reports 0 unless main_toolbar exists and is VISIBLE. The height comes from the theme's
     * actionBarSize attribute, not from the toolbar's measured size, and is converted to dp and
     * truncated, e.g. 168 px at density 3.0 gives 56.
     */
    @ReactMethod
    fun getTopBarHeight(callback: Callback) {
        val activity: Activity? = currentActivity
        var topBarHeight = 0
        val toolbar: View? = activity?.findViewById(R.id.main_toolbar)
        if (toolbar != null && toolbar.visibility == View.VISIBLE) {
            val tv = TypedValue()
            if (TheChurchApp.getAppContext().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                topBarHeight = (TypedValue.complexToDimensionPixelSize(tv.data, TheChurchApp.getAppContext().getResources().getDisplayMetrics()) / DeviceInfo.getDisplayMetrics().density).toInt()
            }
        }
        callback.invoke(topBarHeight)
    }

    /**
     * Uses the tab bar's current height, which is 0 before the bar has been laid out, and converts
     * it to dp with truncation, e.g. 150 px at density 2.625 gives 57.14, reported as 57.
     */
    @ReactMethod
    fun getBottomBarHeight(callback: Callback) {
        var tabBarHeight = 0
        val activity: Activity? = currentActivity
        if (activity != null) {
            val tabBar: View? = activity.findViewById(R.id.bottom_tabbar)
            if (tabBar != null) {
                tabBarHeight = (tabBar.getHeight() / DeviceInfo.getDisplayMetrics().density).toInt()
            }
        }
        callback.invoke(tabBarHeight)
    }

    /**
     * Uses the same statusString mapping as the DownloadStatusChanged event, so a polled value and
     * an event value for the same item use the same strings.
     */
    @ReactMethod
    fun getMediaDownloadState(identifier: String?, callback: Callback) {
        val status: DownloadState = PlaylistLibrary.getItem(identifier)?.downloadState ?: DownloadState.UNKNOWN
        callback.invoke(statusString(status))
    }

    @ReactMethod
    fun getMediaPlaybackStateInfo(callback: Callback) {
        val runnable: Runnable = Runnable {
            callback.invoke(MediaPlaybackParams.buildParams())
        }
        Handler(TheChurchApp.getAppContext().mainLooper)
                .post(runnable)
    }

    /**
     * The headers go to JavaScript as one JSON object string. If serialization or the callback
     * call throws, the callback is invoked again with null.
     */
    @ReactMethod
    fun getHeaders(callback: Callback) {
        val headers: Map<String, String> = NetworkUtils.getHeaders()
        try {
            callback.invoke(Gson().toJson(headers))
        } catch (ignored: Exception) {
            callback.invoke(null)
        }
    }

    @ReactMethod
    fun getPushToken(callback: Callback) {
        callback.invoke(PushUtils.getPushToken())
    }

    @ReactMethod
    fun getUserInstallId(callback: Callback) {
        val installId: String? = ActivityUtils.getUserInstallId()
        try {
            callback.invoke(installId)
        } catch (ignored: Exception) {
            callback.invoke(null)
        }
    }

    @ReactMethod
    fun getAppLaunchCount(callback: Callback) {
        // The launch count is read on the main thread, and the callback fires from there.
        Handler(TheChurchApp.getAppContext().getMainLooper()).post { callback.invoke(TheChurchApp.getLaunchCount()) }
    }

    /**
     * Returns the value of the first Authorization header from the provider chosen by
     * getAuthProviderForCurrentContext, exactly as stored in the header. The result is null when
     * there is no provider, no headers or no such header.
     */
    @ReactMethod
    fun getAccessToken(callback: Callback) {
        var accessToken: String? = null
        val authProvider: AuthProvider? = getAuthProviderForCurrentContext()
        val headers = authProvider?.getHeaders()
        if (headers != null) {
            for (header in headers) {
                if (header.name == "Authorization") {
                    accessToken = header.value
                    break
                }
            }
        }
        callback.invoke(accessToken)
    }

    /**
     * Reports the media action menu button's size and window position in dp. An empty map comes
     * back when the current activity is not a BaseActivity that is alive, or when it has no
     * media_action_menu_button. Example: a button at window x 540 px that is 144 px wide, at
     * density 3.0, reports x 180.0 and width 48.0.
     */
    @ReactMethod
    fun getActionMenuCoordinates(callback: Callback) {
        val runnable: Runnable = Runnable {
            val coords: WritableMap = Arguments.createMap()
            val currentActivity: Activity? = currentActivity
            if (currentActivity is BaseActivity) {
                if (currentActivity.isAlive) {
                    val menuButton: View? = currentActivity.findViewById(R.id.media_action_menu_button)
                    val scale: Double = DeviceInfo.getDisplayMetrics().density.toDouble()
                    if (menuButton != null) {
                        // getLocationInWindow fills index 0 with x and index 1 with y, in window
                        // pixels.
                        val location = IntArray(2)
                        menuButton.getLocationInWindow(location)
                        coords.putDouble("width", menuButton.getWidth() / scale)
                        coords.putDouble("height", menuButton.getHeight() / scale)
                        coords.putDouble("x", location[0] / scale)
                        coords.putDouble("y", location[1] / scale)
                    }
                }
            }
            callback.invoke(coords)
        }
        Handler(TheChurchApp.getAppContext().mainLooper)
                .post(runnable)
    }

    @ReactMethod
    fun dismiss() {
        val runnable: Runnable = Runnable {
            Log.e(TAG, "dismiss()")
            currentActivity?.finish()
        }
        Handler(TheChurchApp.getAppContext().mainLooper)
                .post(runnable)
    }

    @ReactMethod
    fun setRefreshToken(refreshToken: String?) {
        val runnable: Runnable = Runnable { ApplicationInstance.getCurrentInstance().getAppUser().setSapToken(refreshToken) }
        Handler(TheChurchApp.getAppContext().mainLooper)
                .post(runnable)
    }

    @ReactMethod
    fun updateChatTotalUnreadNumber(count: Int) {
        val runnable: Runnable = Runnable { ActivityUtils.setChatUnreadCount(count) }
        Handler(TheChurchApp.getAppContext().mainLooper)
                .post(runnable)
    }

    @ReactMethod
    fun promptLogin() {
        val runnable: Runnable = Runnable {
            val authProvider: AuthProvider? = getAuthProviderForCurrentContext()
            authProvider?.promptLogin(null, null, true, ApplicationInstance.getCurrentInstance())
        }
        Handler(TheChurchApp.getAppContext().mainLooper)
                .post(runnable)
    }

    @ReactMethod
    fun dispatchAction(actionJSON: ReadableMap?) {
        val runnable: Runnable = Runnable {
            try {
                val gson: Gson = GsonBuilder()
                        .create()
                var json: String = gson.toJson(actionJSON?.toHashMap())
                json = String.format("[%s]", json)
                val action: ActionHandler? = ActionHandler.CreateHandler(json)
                val navigationHandler: NavigationHandler? = if (action is NavigationHandler) action else null
                if (navigationHandler != null && navigationHandler.getHandlerName() == "appUser" && navigationHandler.command == "authenticate") {
                    registerAuthReceiver()
                }
                navigationHandler?.navigate(currentActivity)
            } catch (exception: Exception) {
                Log.d("dispatchAction:", exception.localizedMessage)
            }
        }
        Handler(TheChurchApp.getAppContext().mainLooper)
                .post(runnable)
    }

    @ReactMethod
    fun dispatchLink(link: String) {
        val uri: Uri = Uri.parse(link)
        if (NetworkUtils.isSapUri(uri) || NetworkUtils.isAppUri(uri)) {
            val action: ActionHandler? = ActionHandler.createSapActionItem(uri)
            val navigationHandler: NavigationHandler? = if (action is NavigationHandler) action else null
            navigationHandler?.navigate(currentActivity)
        }
    }

    @ReactMethod
    fun logEvent(event: String, map: ReadableMap?) {
        AnalyticsTracker.logEvent(event, map?.toHashMap())
    }

    @ReactMethod
    fun notifyAppUserSettingChanged() {
        val intent = Intent("AppUserHandlerEvent")
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).sendBroadcast(intent)
    }

    @ReactMethod
    fun notifyAppUserSettingsUpdated() {
        val runnable: Runnable = Runnable {
            val intent = Intent("AppUserHandlerEvent")
            LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).sendBroadcast(intent)
        }
        Handler(TheChurchApp.getAppContext().mainLooper)
                .post(runnable)
    }

    @ReactMethod
    fun setNavigationBarVisibility(visible: Boolean?, animated: Boolean?) {
        val runnable: Runnable = Runnable {
            val activity: BaseActivity? = currentActivity as? BaseActivity
            val actionBar = activity?.supportActionBar
            if (actionBar != null) {
                if (visible == false) {
                    actionBar.hide()
                } else {
                    actionBar.show()
                }
            }
            val navigationBarBackground: View? = activity?.findViewById(R.id.top_bar_background)
            ViewHelper.setVisible(navigationBarBackground, visible == true)
        }
        Handler(TheChurchApp.getAppContext().mainLooper)
                .post(runnable)
    }

    @ReactMethod
    fun setCustomStatusBarStyle(style: String) {
        var statusBarPalette: ColorPalette? = null
        if (style == "light") {
            statusBarPalette = DisplayOptions.getDarkThemePalette()
        } else if (style == "dark") {
            statusBarPalette = DisplayOptions.getLightThemePalette()
        }
        val runnable: Runnable = Runnable {
            val activity: Activity? = currentActivity
            if (activity is BaseActivity) {
                if (statusBarPalette != null) {
                    activity.createTopBarBuilder()?.setPrimaryColor(null)?.setPrimaryAccentColor(null)?.setPaletteKey(null)?.setPalette(statusBarPalette)?.apply()
                    activity.createBottomBarBuilder()?.setPrimaryColor(null)?.setPrimaryAccentColor(null)?.setPaletteKey(null)?.setPalette(statusBarPalette)?.apply()
                } else {
                    activity.createTopBarBuilder()?.apply()
                    activity.createBottomBarBuilder()?.apply()
                }
            }
        }
        Handler(TheChurchApp.getAppContext().mainLooper)
                .post(runnable)
    }

    @ReactMethod
    fun setStatusBarVisibility(visible: Boolean, animated: Boolean?) {
        val runnable: Runnable = Runnable {
            val activity: Activity? = currentActivity as? BaseActivity
            val window: Window? = activity?.window
            if (visible) {
                window?.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                window?.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
            } else {
                window?.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
                window?.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            }
        }
        Handler(TheChurchApp.getAppContext().mainLooper)
                .post(runnable)
    }

    @ReactMethod
    fun setTabBarVisibility(visible: Boolean?, animated: Boolean?) {
        val runnable: Runnable = Runnable {
            val activity: Activity? = currentActivity
            if (activity is BaseActivity) {
                val tabBar: BottomNavigationView? = activity.findViewById(R.id.bottom_tabbar)
                if (tabBar != null) {
                    if (visible == false) {
                        tabBar.setVisibility(View.GONE)
                    } else {
                        tabBar.setVisibility(View.VISIBLE)
                    }
                }
            }
        }
        Handler(TheChurchApp.getAppContext().mainLooper)
                .post(runnable)
    }

    @ReactMethod
    fun setTopBarStyle(styleJson: String?, animated: Boolean?, persistInNavigation: Boolean?) {
        val runnable: Runnable = Runnable {
            val activity: Activity? = currentActivity
            if (styleJson != null && activity is BaseActivity) {
                var style: BarStyle = BarStyle.DEFAULT
                try {
                    val gson: Gson = GsonBuilder()
                            .create()
                    style = gson.fromJson(styleJson, BarStyle::class.java)
                } catch (e: Exception) {
                }
                activity.setTopBarStyle(style, persistInNavigation == true)
                if (animated == true) {
                    activity.adjustLayout()
                }
            }
        }
        Handler(TheChurchApp.getAppContext().mainLooper)
                .post(runnable)
    }

    @ReactMethod
    fun setTopBarTitle(title: String?) {
        val runnable: Runnable = Runnable {
            val activity: Activity? = currentActivity
            if (title != null && activity is BaseActivity) {
                activity.setActionBarTitle(title)
            }
        }
        Handler(TheChurchApp.getAppContext().mainLooper)
                .post(runnable)
    }

    @ReactMethod
    fun showPopupMessage(message: String) {
        val runnable: Runnable = Runnable { Toast.makeText(getReactApplicationContext(), message, Toast.LENGTH_LONG).show() }
        Handler(TheChurchApp.getAppContext().mainLooper)
                .post(runnable)
    }

    @ReactMethod
    fun toggleAppMenu() {
        val runnable: Runnable = Runnable {
            Log.e(TAG, "toggleAppMenu()")
            val activity: Activity? = currentActivity
            if (activity is BaseActivity) {
                val layout: DrawerLayout? = activity.findViewById(R.id.main_drawer_layout)
                if (layout?.isDrawerOpen(Gravity.START) == true) layout.closeDrawer(Gravity.START) else layout?.openDrawer(Gravity.START)
            }
        }
        Handler(TheChurchApp.getAppContext().mainLooper)
                .post(runnable)
    }

    @ReactMethod
    fun togglePlayPause() {
        val runnable: Runnable = Runnable { MediaPlayer.getInstance().togglePlayPause() }
        Handler(TheChurchApp.getAppContext().mainLooper)
                .post(runnable)
    }

    /**
     * Listens for authProviderEvent broadcasts, which AUTH_PROVIDER_RECEIVER forwards to
     * authChangedEventReceived on FINISHED.
     */
    protected fun registerAuthReceiver() {
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).registerReceiver(AUTH_PROVIDER_RECEIVER, IntentFilter("authProviderEvent"))
    }

    protected fun unregisterAuthReciever() {
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).unregisterReceiver(AUTH_PROVIDER_RECEIVER)
    }

    /**
     * Unregisters the auth receiver first, so each registration handles one FINISHED event. The
     * result counts as a success only when there is no error extra and success is true. The token
     * is then taken from the Authorization header, as in getAccessToken, and may be null in the
     * AuthorizationChanged payload. Any other outcome emits AuthorizationError with an empty map.
     */
    fun authChangedEventReceived(intent: Intent) {
        unregisterAuthReciever()
        val authProvider: AuthProvider? = getAuthProviderForCurrentContext()
        if (intent.getByteArrayExtra("error") == null
                && intent.getBooleanExtra("success", false)) {
            var accessToken: String? = null
            val headers = authProvider?.getHeaders()
            if (headers != null) {
                for (header in headers) {
                    if (header.name == "Authorization") {
                        accessToken = header.value
                        break
                    }
                }
            }
            val params: WritableMap = Arguments.createMap()
            params.putString("token", accessToken)
            emitToJs(getReactApplicationContext(), "AuthorizationChanged", params)
        } else {
            emitToJs(getReactApplicationContext(), "AuthorizationError", Arguments.createMap())
        }
    }

    @ReactMethod
    fun authFailed(response: ReadableMap) {
        registerAuthReceiver()
        Log.e(TAG, "authFailed()")
        val map: HashMap<String, String> = HashMap()
        val status: String = response.getDouble("status").toInt().toString()
        map["status"] = status
        val url: String = response.getString("url")!!
        map["url"] = url
        val headers: ReadableMap? = response.getMap("responseHeaders")
        @Suppress("UNCHECKED_CAST")
        val headersMap: Map<String, String>? = headers?.toHashMap()?.toMap() as? Map<String, String>
        if (headersMap != null) {
            map.putAll(headersMap)
        }
        if (currentActivity != null) {
            val activity: Activity? = currentActivity
            val actionHandler: ActionHandler? = (if (activity is FragmentHostActivity) activity.navigationHandler else null)
            actionHandler?.handleAuthErrorResponse(map)
        }
    }

    @ReactMethod
    fun resetAuthRetryState() {
        val runnable: Runnable = Runnable {
            val parentActivity: Activity? = currentActivity
            val actionHandler: ActionHandler? = (if (parentActivity is FragmentHostActivity) parentActivity.navigationHandler else null)
            actionHandler?.resetAuthRetryState()
        }
        Handler(TheChurchApp.getAppContext().mainLooper)
                .post(runnable)
    }

    /**
     * Uses the authProviderId of the current FragmentHostActivity's navigation handler. With any
     * other activity, or no activity, defaultId is null, and null is what getProvider receives.
     */
    fun getAuthProviderForCurrentContext(): AuthProvider? {
        val instance: ApplicationInstance = ApplicationInstance.getCurrentInstance()
        val activity: FragmentHostActivity? = currentActivity as? FragmentHostActivity
        val defaultId: String? = activity?.navigationHandler?.authProviderId
        return instance.getAuthManager().getProvider(defaultId)
    }

    /**
     * React Native registers the module under this name, so JavaScript reaches it as
     * ReactPlatformBridge.
     */
    override fun getName(): String {
        return TAG
    }

    /**
     * addListener and removeListeners are left empty. They exist for the JavaScript event emitter
     * to call when subscriptions change; events are emitted whether or not they are called.
     */
    @ReactMethod
    fun addListener(eventName: String) {
    }

    @ReactMethod
    fun removeListeners(count: Int?) {
    }

    @ReactMethod
    fun setReactNativeControllerIsAtRoot(isAtRoot: Boolean?) {
    }

    companion object {
        private const val TAG = "ReactPlatformBridge"
        /**
         * Pending and in-progress both report in_progress, complete reports completed, and every
         * other state, including UNKNOWN, reports none.
         */
        private fun statusString(state: DownloadState): String {
            return when (state) {
                DownloadState.DOWNLOAD_PENDING, DownloadState.DOWNLOAD_IN_PROGRESS -> "in_progress"
                DownloadState.DOWNLOAD_COMPLETE -> "completed"
                else -> "none"
            }
        }

        /**
         * Keeps at most one Common module. Any previous delegate is destroyed and its lifecycle
         * callbacks unregistered before a new ReactDelegate is created for inActivity, with props
         * as its initial properties. The new delegate and a new CommonModuleLifecycle bound to
         * inActivity then replace both companion fields.
         */
        fun setupCommonModule(inActivity: Activity, props: Bundle?) {
            // If the CommonModule is existing, destroy it
            commonModuleReactDelegate?.onHostDestroy()
            commonModuleReactDelegate = null
            if (commonModuleLifecycle != null) {
                TheChurchApp.getInstance().unregisterActivityLifecycleCallbacks(commonModuleLifecycle)
            }
            commonModuleLifecycle = null

            // Create the react module and put it in the view container
            val container: ConstraintLayout? = inActivity.findViewById(R.id.react_container_for_common)
            // Removes any previous root view from the container before the new one is added.
            container?.removeAllViews()
            // If the application is not a ReactApplication, the host passed to ReactDelegate is
            // null.
            val reactApplication: ReactApplication? = if (inActivity.getApplication() is ReactApplication) inActivity.getApplication() as ReactApplication else null
            val host: ReactNativeHost? = reactApplication?.reactNativeHost
            val delegate = ReactDelegate(inActivity, host, "Common", props)
            commonModuleReactDelegate = delegate
            if (delegate.reactRootView == null) {
                // loadApp creates the root view. The root view is then added at index 0 with
                // WRAP_CONTENT and with all four sides constrained to the parent, which centers it
                // in the container. Without a react_container_for_common view, the app is loaded
                // but never attached.
                delegate.loadApp()
                if (container != null) {
                    val params: ConstraintLayout.LayoutParams = ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    // Constrain every side to the parent
                    params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                    params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
                    params.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                    params.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
                    container.addView(delegate.reactRootView, 0, params)
                }
            }
            // From here on, resume, pause and destroy events of inActivity drive the new delegate.
            commonModuleLifecycle = CommonModuleLifecycle(inActivity, delegate)
            TheChurchApp.getInstance().registerActivityLifecycleCallbacks(commonModuleLifecycle)
        }

        /**
         * Null parameters send nothing. The string map is wrapped under moduleCommand, e.g. {name:
         * logout} becomes {moduleCommand: {name: logout}}. When React has no current context, a
         * one-shot ModuleCommandReadyListener is added before context creation starts, so the
         * command is emitted once the context initializes. Otherwise the command is emitted at
         * once.
         */
        fun sendModuleCommand(parameters: HashMap<String, String>?) {
            if (parameters == null) {
                return
            }
            @Suppress("UNCHECKED_CAST")
            val parametersBundle: WritableMap = toWritableMap(parameters as HashMap<String, Any?>)
            val bundle: WritableMap = Arguments.createMap()
            bundle.putMap("moduleCommand", parametersBundle)
            val context: Context = TheChurchApp.getAppContext()
            val instance: ReactInstanceManager = (context as TheChurchApp).reactNativeHost.reactInstanceManager
            val reactContext: ReactContext? = instance.currentReactContext
            if (reactContext == null) {
                // Context does not exist. Register to be notified when it is ready
                instance.addReactInstanceEventListener(ModuleCommandReadyListener(bundle, instance))
                instance.createReactContextInBackground()
            } else {
                emitToJs(reactContext, "ModuleCommand", bundle)
            }
        }

        /**
         * Accepts either an Application or an Activity context to find the ReactApplication. Any
         * other Context type, a non-React application or a missing current React context drops the
         * event without notice. Values go through toWritableMap.
         */
        fun emitEvent(context: Context, eventName: String, params: HashMap<String, Any?>?) {
            var application: Application? = (if (context is Application) context else null)
            if (application == null) {
                application = (context as? Activity)?.getApplication()
            }
            val reactApplication: ReactApplication? = application as? ReactApplication
            val reactHost: ReactNativeHost? = reactApplication?.reactNativeHost
            var reactContext: ReactContext? = null
            if (reactHost != null) {
                val reactInstance: ReactInstanceManager? = reactHost.reactInstanceManager
                if (reactInstance != null) {
                    reactContext = reactInstance.currentReactContext
                }
            }
            if (reactContext != null) {
                reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(eventName, toWritableMap(params))
            }
        }

        /**
         * Copies only String, Boolean, Int and Double values; null values and any other type, such
         * as Long, Float or nested maps, are skipped. For example, {a: 1, b: 2L} yields {a: 1}. A
         * null map gives an empty map.
         */
        private fun toWritableMap(map: HashMap<String, Any?>?): WritableMap {
            val writableMap: WritableMap = Arguments.createMap()
            if (map == null) {
                return writableMap
            }
            for ((key: String, value: Any?) in map) {
                if (value is String) {
                    writableMap.putString(key, value)
                } else if (value is Boolean) {
                    writableMap.putBoolean(key, value)
                } else if (value is Int) {
                    writableMap.putInt(key, value)
                } else if (value is Double) {
                    writableMap.putDouble(key, value)
                }
            }
            return writableMap
        }

        /**
         * Emits to the given context without any checks, so callers must pass a context that
         * exists, as sendModuleCommand and emitEvent do.
         */
        fun emitToJs(reactContext: ReactContext, eventName: String, payload: WritableMap?) {
            reactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                    .emit(eventName, payload)
        }

        /**
         * These fields live in the companion, so one Common module exists per process however many
         * bridge instances there are. setupCommonModule replaces both fields together.
         */
        private var commonModuleReactDelegate: ReactDelegate? = null
        private var commonModuleLifecycle: Application.ActivityLifecycleCallbacks? = null
    }

    /**
     * This block runs after the receiver properties above are initialized, because Kotlin executes
     * property initializers and init blocks in declaration order.
     */
    init {
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).registerReceiver(LOGOUT_EVENT_RECEIVER, IntentFilter("logout"))
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).registerReceiver(MEDIA_DOWNLOAD_EVENT_RECEIVER, IntentFilter("mediaDownloadEvent"))
    }

    /**
     * Only the logout and download receivers are unregistered here; the auth receiver's
     * registration is handled by registerAuthReceiver and authChangedEventReceived.
     */
    override fun invalidate() {
        super.invalidate()
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).unregisterReceiver(LOGOUT_EVENT_RECEIVER)
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).unregisterReceiver(MEDIA_DOWNLOAD_EVENT_RECEIVER)
    }
}
