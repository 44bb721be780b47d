/*
 * Lets Glide load CacheItem models by reading their contents from LocalCache as input streams. The
 * factory builds a loader, the loader accepts every CacheItem and pairs an ObjectKey of the item
 * with a new fetcher, and Glide then calls the fetcher's loadData, which opens the stream and
 * passes it to the callback. The fetcher holds that stream until cleanup closes it, and cancel
 * only matters if it arrives before loadData starts.
 */
package com.lanmetra.util.glide

import com.bumptech.glide.Priority
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.data.DataFetcher.DataCallback
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoader.LoadData
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.signature.ObjectKey
import com.lanmetra.util.cache.CacheItem
import com.lanmetra.util.cache.LocalCache
import java.io.IOException
import java.io.InputStream

/**
 * ModelLoader that reads the contents of [CacheItem] objects stored in [LocalCache] as input streams.
 *
 */
class CacheItemModelLoader : ModelLoader<CacheItem, InputStream> {
    override fun handles(cacheItem: CacheItem) = true

    /**
     * ObjectKey relies on the CacheItem's equals and hashCode, so equal items share one Glide
     * cache entry.
     */
    override fun buildLoadData(cacheItem: CacheItem, width: Int, height: Int, options: Options) =
        LoadData<InputStream>(
            ObjectKey(cacheItem),
            CacheItemStreamFetcher(cacheItem)
        )

    class CacheItemStreamFetcher(private val cacheItem: CacheItem) : DataFetcher<InputStream> {
        private var isCancelled = false
        private var stream: InputStream? = null

        /**
         * The source type of the resource
         */
        private enum class SourceType {
            DEFAULT, CACHE_ITEM
        }

        // Fixed at CACHE_ITEM, so getDataSource reports LOCAL and loadData reads from LocalCache.
        private val sourceType: SourceType = SourceType .CACHE_ITEM

        override fun getDataClass() = InputStream::class.java

        override fun getDataSource() =
            if (sourceType == SourceType.CACHE_ITEM) DataSource.LOCAL else DataSource.REMOTE

        override fun loadData(priority: Priority, callback: DataCallback<in InputStream>) {
            // A cancel that lands before this point ends the load with no callback at all.
            if (isCancelled) return
            var ex: IOException? = null
            try {
                when (sourceType) {
                    SourceType.CACHE_ITEM -> stream = LocalCache.getCacheItemStream(cacheItem)
                    else -> {}
                }
            } catch (x: IOException) {
                // The IOException is kept and reported through the callback below instead of
                // escaping to Glide.
                ex = x
            }
            // If the cache returns null without throwing, a generic IOException is reported, so
            // Glide still receives a failure.
            if (stream != null) callback.onDataReady(stream)
            else callback.onLoadFailed(ex ?: IOException("Unable to obtain input stream"))
        }

        // Close errors are swallowed because the load has already finished.
        override fun cleanup() {
            try {
                stream?.close()
            } catch (ignored: IOException) {
            }
        }

        // Only sets a flag; a loadData call already under way is not interrupted.
        override fun cancel() {
            isCancelled = true
        }
    }

    /**
     * Each build returns a new loader, and no state is shared that teardown would need to release.
     */
    class CacheItemLoaderFactory : ModelLoaderFactory<CacheItem, InputStream> {
        override fun build(multiFactory: MultiModelLoaderFactory) =
            CacheItemModelLoader()

        override fun teardown() {
            // Nothing to do
        }
    }
}
