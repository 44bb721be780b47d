package com.lanmetra.util

import android.app.Activity
import android.graphics.Rect
import android.util.DisplayMetrics
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.lanmetra.thechurchapp.TheChurchApp
import java.util.TimeZone
import java.util.WeakHashMap
import kotlin.math.min

/** Screen and device facts, read from the application's resources. */
object DeviceInfo {
    /**
     * Smallest-width threshold in dp. Pixel sizes become dp by dividing by density: 1200 px at
     * density 2.0 is 600 dp, which counts as a tablet.
     */
    private const val TABLET_MIN_WIDTH_DP = 600
    /**
     * Weak keys, so a finished activity is not kept alive by the width recorded for it.
     */
    private val layoutWidths = WeakHashMap<Activity, Int>()

    @JvmStatic
    fun getDisplayMetrics(): DisplayMetrics = TheChurchApp.getAppContext().resources.displayMetrics

    /** A tablet has a smallest width of at least 600 dp. */
    @JvmStatic
    fun isTablet(): Boolean =
        TheChurchApp.getAppContext().resources.configuration.smallestScreenWidthDp >= TABLET_MIN_WIDTH_DP

    /** Whether an area of [width] by [height] pixels is tablet sized. */
    @JvmStatic
    fun isTablet(width: Int, height: Int): Boolean =
        min(width, height) / getDisplayMetrics().density >= TABLET_MIN_WIDTH_DP

    /** The shorter side of the screen in pixels. */
    @JvmStatic
    fun getSquareSize(): Int {
        val metrics = getDisplayMetrics()
        return min(metrics.widthPixels, metrics.heightPixels)
    }

    @JvmStatic
    fun getDeviceType(): String = if (isTablet()) "tablet" else "phone"

    /** The current offset from UTC in minutes, daylight saving included. */
    @JvmStatic
    fun getTimezoneOffset(): String =
        (TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000).toString()

    /** Screen size in pixels as "WIDTHxHEIGHT". */
    @JvmStatic
    fun getResolution(): String {
        val metrics = getDisplayMetrics()
        return "${metrics.widthPixels}x${metrics.heightPixels}"
    }

    /** The system bar insets of the window holding [view], empty while it has none. */
    @JvmStatic
    fun getSystemInsets(view: View): Rect {
        // Null until the view is attached to a window. An empty Rect is returned then.
        val insets = ViewCompat.getRootWindowInsets(view)?.getInsets(WindowInsetsCompat.Type.systemBars())
            ?: return Rect()
        return Rect(insets.left, insets.top, insets.right, insets.bottom)
    }

    /** True when the activity's screen width changed since the last call for it, so layouts built for the old width must be rebuilt. */
    @JvmStatic
    fun needsLayoutReset(activity: Activity?): Boolean {
        // Without an activity nothing is recorded and no reset is asked for.
        if (activity == null) return false
        val width = activity.resources.configuration.screenWidthDp
        // put returns the earlier width. The first call for an activity only records it and gives
        // false.
        val previous = layoutWidths.put(activity, width)
        return previous != null && previous != width
    }
}
