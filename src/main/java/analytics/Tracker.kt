/*
 * Measures the milliseconds from the app's launch timestamp to now and logs them, as an int, with
 * a content_initialized analytics event.
 */
package analytics

import com.lanmetra.thechurchapp.TheChurchApp
import com.lanmetra.util.AnalyticsTracker

/** Reports app start-up milestones to analytics. */
object Tracker {
    fun notifyContentInitialized() {
        val loadTime = System.currentTimeMillis() - TheChurchApp.getLaunchTimestamp().toLong()
        AnalyticsTracker.logEvent("content_initialized", hashMapOf("load_time_ms" to loadTime.toInt()))
    }
}
