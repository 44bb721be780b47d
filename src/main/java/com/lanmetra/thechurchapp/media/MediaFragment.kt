/*
 * Shows the React Native "PlayerOverlay" component inside a MediaOverlayView and ties its
 * lifecycle to the MediaPlayer singleton. onCreate registers a property-change callback and
 * onDestroy unregisters it and releases the overlay. The callback turns each change into a
 * MediaPlaybackParams map, which it emits to JavaScript. onPause pauses playback. onResume either
 * resumes playback or closes the activity when nothing is loaded or active. The overlay wraps the
 * React root view and supplies the safe-area insets.
 */
package com.lanmetra.thechurchapp.media

import android.annotation.SuppressLint
import android.app.Activity
import android.content.pm.ActivityInfo
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.Observable
import com.facebook.react.ReactDelegate
import com.facebook.react.ReactNativeHost
import com.lanmetra.thechurchapp.ReactPlatformBridge
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandler
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandlerFragment
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistHandler
import com.lanmetra.util.ThemeApplier

class MediaFragment : ReactNativeHandlerFragment {
    /**
     * Built once in the first onCreateView and reused by later view creations; released and
     * cleared in onDestroy.
     */
    private var layout: MediaOverlayView? = null

    constructor()

    @SuppressLint("ValidFragment")
    constructor(handler: PlaylistHandler) : super(handler)

    override fun getReactMainComponentName(): String {
        return "PlayerOverlay";
    }

    fun getSafeAreaInsets(): Rect? {
        // Null before onCreateView has built the overlay and after onDestroy.
        return layout?.systemInsets
    }

    override fun getSupportedOrientations(): Int {
        // From API 28 on, rotation follows the user's rotation setting; earlier versions rotate
        // with the sensor.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            ActivityInfo.SCREEN_ORIENTATION_USER
        else
            ActivityInfo.SCREEN_ORIENTATION_SENSOR
    }

    override fun createReactDelegate(
        activity: Activity?,
        reactNativeHost: ReactNativeHost?,
        mainComponentName: String,
        props: Bundle?
    ): ReactDelegate? {
        return super.createReactDelegate(
            activity, reactNativeHost,
            mainComponentName, props ?: ReactNativeHandler().getProps()
        )
    }

    override fun reactNativePassThroughTouchesEnabled(): Boolean {
        return true
    }

    override fun supportsConnectionBar(): Boolean {
        return false;
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(false)
        MediaPlayer.getInstance().addOnPropertyChangedCallback(mediaPlaybackChangeCallback)
    }

    override fun getThemeBuilderForBottomBar(): ThemeApplier.Builder {
        return super.getThemeBuilderForBottomBar().setGravity(Gravity.NO_GRAVITY)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)

        if (layout == null) {
            layout = MediaOverlayView(activity, view)
        }

        // The fragment shows the wrapping overlay, not the React view that super returned.
        return layout
    }

    override fun onDestroy() {
        super.onDestroy()
        MediaPlayer.getInstance().removeOnPropertyChangedCallback(mediaPlaybackChangeCallback)

        layout?.release()
        layout = null
    }

    override fun onPause() {
        super.onPause()
        MediaPlayer.getInstance().paused = true
        layout?.refreshPlaybackState()
    }

    override fun onResume() {
        super.onResume()

        // Coming back with no loaded media and no active item closes the activity instead of
        // resuming playback.
        if (!MediaPlayer.getInstance().isLoaded && !MediaPlayer.getInstance().hasActiveItem()) {
            activity?.finish()
        } else {
            MediaPlayer.getInstance().paused = false
            layout?.refreshPlaybackState()
        }
    }

    private val mediaPlaybackChangeCallback = object : Observable.OnPropertyChangedCallback() {
        override fun onPropertyChanged(sender: Observable, propertyId: Int) {
            // PROPERTY_STATE changes send nothing; every other property change sends a full
            // snapshot.
            if (propertyId == MediaPlayer.PROPERTY_STATE)
                return

            // The event is dropped while no React context exists.
            val reactContext = reactNativeHost?.reactInstanceManager?.currentReactContext

            if (reactContext != null) {
                val params = MediaPlaybackParams.buildParams()
                val eventName = "MediaPlaybackStateChanged"
                ReactPlatformBridge.emitToJs(reactContext, eventName, params)
            }
        }
    }
}
