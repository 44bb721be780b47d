/*
 * Fetches GlideUrl models for Glide through AsyncHttpDownloader, wrapping the downloaded bytes in
 * a ByteArrayInputStream and reporting each outcome to the URL's RequestTracker when one is set.
 * The loader claims a GlideUrl only when its request options are cacheable or force the
 * downloader. Glide then calls the fetcher's loadData, which starts the download and answers later
 * from the DownloadCallback: onDataReady on a non-null body, onLoadFailed on an empty response, a
 * downloader cancel, an error or a 304. The fetcher keeps the delivered stream so that cleanup can
 * close it, and cacheable requests also log a cache hit or miss to AnalyticsTracker.
 */
package com.lanmetra.util.glide

import android.util.Log
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.data.DataFetcher.DataCallback
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoader.LoadData
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import com.bumptech.glide.signature.ObjectKey
import com.lanmetra.util.AnalyticsTracker
import com.lanmetra.util.http.AsyncHttpDownloader
import com.lanmetra.util.http.DownloadCallback
import network.GlideUrl
import network.RequestTracker
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream

/**
 * ModelLoader for fetching URLs via [AsyncHttpDownloader].  Results and error status codes are
 * tracked via [RequestTracker].
 *
 */
class GlideUrlModelLoader : ModelLoader<GlideUrl, InputStream> {
    /**
     * When this returns false, Glide goes on to other registered loaders for the URL.
     */
    override fun handles(glideUrl: GlideUrl) =
        glideUrl.requestOptions.isCacheable || glideUrl.requestOptions.forceDownloader

    override fun buildLoadData(glideUrl: GlideUrl, width: Int, height: Int, options: Options): LoadData<InputStream> {
        // The cache key is the GlideUrl itself, so its equality decides when Glide reuses a cached
        // result.
        return LoadData<InputStream>(ObjectKey(glideUrl), GlideUrlStreamFetcher(glideUrl))
    }

    class GlideUrlStreamFetcher(private val glideUrl: GlideUrl) : DataFetcher<InputStream> {
        private var isCancelled = false
        private var stream: InputStream? = null

        /**
         * Tag for the debug log written on a 304 response.
         */
        private val TAG = "InputStreamFetcher"

        override fun getDataClass() = InputStream::class.java

        /**
         * Glide uses this data source when deciding how to cache the result: cacheable requests
         * count as LOCAL, all others as REMOTE.
         */
        override fun getDataSource() =
            if (glideUrl.requestOptions.isCacheable) DataSource.LOCAL else DataSource.REMOTE

        override fun loadData(priority: Priority, callback: DataCallback<in InputStream>) {
    
            // Report the cancellation and stop if the request was cancelled
            if (isCancelled) {
                // A fetch cancelled before it starts is only tracked with a message; Glide gets no
                // callback.
                glideUrl.requestTracker?.run {
                    trackRequest(glideUrl, message = "cancelled")
                }
                return
            }
    
            // Instantiate a new asynchronous downloader and start the download request
            val downloader = AsyncHttpDownloader(object : DownloadCallback() {
                override fun onResponse(result: ByteArray?, statusCode: Int, headers: Map<String, String>, cacheable: Boolean, fromCache: Boolean) {
                    // A null body gives a null stream, and that null is what selects the failure
                    // branch below.
                    stream = if(result != null) ByteArrayInputStream(result) else null
        
                    // Deliver the stream to Glide
                    if (stream != null) {
                        callback.onDataReady(stream)
                        glideUrl.requestTracker?.run {
                            // Tracking runs after Glide has the data and records the response's
                            // cacheable flag and status code.
                            trackRequest(glideUrl, cacheable, statusCode)
                        }
                    }
                    else {
                        // There was a problem with the request.  Report the error message.
                        val message =
                            if (cacheable) "Cache miss for url: ${glideUrl.url}"
                            else "Failed to receive response for: ${glideUrl.url}, http status: $statusCode"
            
                        // For example, a non-cacheable 404 with no body fails with "Failed to
                        // receive response for: <url>, http status: 404", while a cacheable
                        // request is reported as a cache miss whatever its status.
                        callback.onLoadFailed(IOException(message))
                        glideUrl.requestTracker?.run {
                            trackRequest(glideUrl, cacheable, message = message)
                        }
                    }
        
                    // Log a cache hit or miss event
                    if (cacheable) {
                        // The stream set at the top of onResponse decides hit versus miss, so a
                        // cacheable response with a null body logs cache_miss.
                        val eventType = if (stream != null) "cache_hit" else "cache_miss"
                        AnalyticsTracker.logEvent(
                            "downloader_downloadurl",
                            hashMapOf("event_type" to eventType, "url" to glideUrl.url))
                    }
                }
    
                // This is the downloader's own cancellation, separate from the isCancelled flag
                // checked at the start of loadData.
                override fun onCancelled() {
                    // Post the canceled error message
                    val message = "Canceled : ${glideUrl.url}"
                    callback.onLoadFailed(IOException(message))
                    glideUrl.requestTracker?.run {
                        trackRequest(glideUrl, glideUrl.requestOptions.isCacheable, message = message)
                    }
                }
    
                override fun onError(exception: Exception?) {
                    // Post the exception message
                    val ex = exception ?: IOException("Failed to receive response due to unhandled exception for: ${glideUrl.url}")
                    // A null exception is replaced by an IOException that names the URL, so
                    // onLoadFailed is never handed null.
                    callback.onLoadFailed(ex)
                    glideUrl.requestTracker?.run {
                        trackRequest(glideUrl, glideUrl.requestOptions.isCacheable, message = ex.localizedMessage)
                    }
                }
    
                // A 304 is reported to Glide as a failure, and the tracker records status 304 with
                // the same message.
                override fun onNotModified(result: ByteArray?, headers: Map<String, String>) {
                    val message = "Not Modified : ${glideUrl.url}"
                    Log.d(TAG, message)
                    callback.onLoadFailed(IOException(message))
                    glideUrl.requestTracker?.run {
                        trackRequest(glideUrl, glideUrl.requestOptions.isCacheable, 304, message)
                    }
                }
            })
    
            // loadData returns right away; every result arrives later through the callback object
            // above.
            downloader.download(glideUrl.url, null, glideUrl.requestOptions)
        }

        /**
         * Closes the last stream set by onResponse; close errors are dropped because the load is
         * over.
         */
        override fun cleanup() {
            try {
                stream?.close()
            } catch (ignored: IOException) {
            }
        }

        /**
         * Checked only at the start of loadData; a download already started keeps running.
         */
        override fun cancel() {
            isCancelled = true
        }
    }

    class GlideUrlLoaderFactory : ModelLoaderFactory<GlideUrl, InputStream> {
        /**
         * Each build returns a new stateless loader, so teardown has nothing to release.
         */
        override fun build(multiFactory: MultiModelLoaderFactory) = GlideUrlModelLoader()

        override fun teardown() {}
    }
}
