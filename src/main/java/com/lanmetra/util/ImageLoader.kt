/*
 * Builds Glide requests for the app, sending remote URLs and local image keys down two different
 * load paths. A URL is wrapped in a GlideUrl that carries a fresh HttpRequest and the object's
 * single RequestTracker. An image key is wrapped in a CacheItem. AppGlideModuleImpl registers the
 * loaders that Glide picks for each of these model types. fetchBitmap runs a detached bitmap load:
 * on success it appends the result to the caller's list, and it reports to the listener on the
 * main thread with a null view.
 */
package com.lanmetra.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.lanmetra.thechurchapp.TheChurchApp
import com.lanmetra.util.cache.CacheItem
import network.GlideUrl
import network.HttpRequest
import network.RequestTracker

/** Glide loads for the app: URLs go through network.GlideUrl (the project's downloader), image keys through LocalCache. */
object ImageLoader {
    interface ImageLoadListener {
        fun onImageLoaded(imageView: ImageView?, fromCache: Boolean)
        fun onImageLoadFailed(imageView: ImageView?)
    }

    /**
     * One tracker is shared by every GlideUrl this object creates.
     */
    private val tracker = RequestTracker()

    /**
     * Each call makes a new HttpRequest with forceDownloader set, so no request options are shared
     * between loads.
     */
    private fun glideUrl(url: String) = GlideUrl(url, HttpRequest().apply { forceDownloader = true }, tracker)

    @JvmStatic
    fun with(fragment: Fragment): RequestManager = Glide.with(fragment)

    @JvmStatic
    fun with(context: Context): RequestManager = Glide.with(context)

    @JvmStatic
    fun load(url: String, requestManager: RequestManager): RequestBuilder<Drawable> = requestManager.load(glideUrl(url))

    @JvmStatic
    fun loadTintedImage(requestManager: RequestManager, imageView: ImageView, sizePx: Int, tintColor: Int, imageKey: String) {
        // The filter is set before the load starts, so it also applies to the image that arrives
        // later, and it stays on the view afterwards.
        imageView.setColorFilter(tintColor)
        // override(sizePx) requests a square of sizePx by sizePx.
        requestManager.load(CacheItem(imageKey)).override(sizePx).into(imageView)
    }

    /** A submitted load answers on Glide's thread; the listener hears on the main thread, as the views it feeds. */
    @JvmStatic
    fun fetchBitmap(bitmaps: MutableList<Bitmap>, url: String, skipCache: Boolean, listener: ImageLoadListener) {
        val mainThread = Handler(Looper.getMainLooper())
        Glide.with(TheChurchApp.getAppContext()).asBitmap().load(glideUrl(url))
            .skipMemoryCache(skipCache)
            .diskCacheStrategy(if (skipCache) DiskCacheStrategy.NONE else DiskCacheStrategy.AUTOMATIC)
            .listener(object : RequestListener<Bitmap> {
                override fun onResourceReady(resource: Bitmap, model: Any, target: Target<Bitmap>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                    // The list is changed on Glide's thread before the post, so the listener can
                    // read the new bitmap when it runs.
                    bitmaps.add(resource)
                    // Any source other than REMOTE, such as the memory or disk cache, counts as
                    // from cache.
                    mainThread.post { listener.onImageLoaded(null, dataSource != DataSource.REMOTE) }
                    // Returning false lets Glide go on to deliver the bitmap to the future target
                    // made by submit().
                    return false
                }

                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>, isFirstResource: Boolean): Boolean {
                    mainThread.post { listener.onImageLoadFailed(null) }
                    return false
                }
            })
            .submit()
    }
}
