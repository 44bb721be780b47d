package network

import android.util.Log

/** Logs the outcome of each GlideUrl request. */
open class RequestTracker {
    open fun trackRequest(glideUrl: GlideUrl, cacheable: Boolean = false, statusCode: Int = 0, message: String? = null) {
        // A null message logs as empty. The status is 0 when not given.
        Log.d("RequestTracker", "${glideUrl.url} cacheable=$cacheable status=$statusCode ${message ?: ""}")
    }
}
