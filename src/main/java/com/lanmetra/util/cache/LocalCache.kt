/*
 * Stores downloaded bytes on disk by key, together with the ETag they came with, so
 * AsyncHttpDownloader can revalidate them. put writes both files; getEtag and read serve the
 * revalidation. getCacheItemStream is the read path used for CacheItems. getCachedBitmap decodes
 * through that stream and narrows the result.
 */
package com.lanmetra.util.cache

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.lanmetra.thechurchapp.TheChurchApp
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.util.UUID

/** Files kept by key under the app's cache dir, each with the ETag it was served with; image keys not stored fall back to the app's drawable of that name. */
object LocalCache {
    /**
     * The getter rebuilds the File and calls mkdirs on every access, so the folder is recreated if
     * it has been removed.
     */
    private val dir: File get() = File(TheChurchApp.getAppContext().cacheDir, "local_cache").apply { mkdirs() }

    /**
     * A name-based UUID of the key's bytes gives the same file for the same key, and a valid file
     * name for any key.
     */
    private fun file(item: CacheItem) = File(dir, UUID.nameUUIDFromBytes(item.key.toByteArray()).toString())

    private fun etagFile(item: CacheItem) = File(dir, file(item).name + ".etag")

    @JvmStatic
    @Throws(IOException::class)
    fun getCacheItemStream(item: CacheItem): InputStream? {
        val file = file(item)
        if (file.exists()) return FileInputStream(file)
        val context = TheChurchApp.getAppContext()
        // getIdentifier returns 0 when there is no drawable of that name.
        val resId = context.resources.getIdentifier(item.key, "drawable", context.packageName)
        return if (resId != 0) context.resources.openRawResource(resId) else null
    }

    @JvmStatic
    fun read(item: CacheItem): ByteArray? = file(item).takeIf { it.exists() }?.readBytes()

    /**
     * The ETag is returned only while its data file also exists, so a revalidation never rests on
     * missing bytes.
     */
    @JvmStatic
    fun getEtag(item: CacheItem): String? = etagFile(item).takeIf { it.exists() && file(item).exists() }?.readText()

    @JvmStatic
    fun put(item: CacheItem, data: ByteArray, etag: String) {
        file(item).writeBytes(data)
        etagFile(item).writeText(etag)
    }

    @JvmStatic
    fun getCachedBitmap(key: String, size: Int): Bitmap? {
        val bitmap = try {
            getCacheItemStream(CacheItem(key))?.use { BitmapFactory.decodeStream(it) }
        } catch (e: IOException) {
            null
        } ?: return null
        // Only wider bitmaps are scaled, keeping the aspect ratio. For example, 800x600 with size
        // 400 becomes 400x300; a size of 0 or less leaves the bitmap unchanged.
        return if (size > 0 && bitmap.width > size) {
            Bitmap.createScaledBitmap(bitmap, size, bitmap.height * size / bitmap.width, true)
        } else bitmap
    }
}
