/*
 * Holds process-wide runtime settings in a replaceable singleton whose open properties name
 * classes to build by reflection. The factory methods and the lazy favorites manager all read
 * AppRuntime.instance, so a subclass must be assigned to instance before first use to change which
 * types are built.
 */
package com.lanmetra.util

import com.lanmetra.thechurchapp.handlers.favorites.FavoritesManager
import com.lanmetra.util.http.AsyncHttpDownloader
import com.lanmetra.util.http.DownloadCallback
import java.lang.reflect.Type

open class AppRuntime {
    val config = AppSettings()
    open val downloaderType: Type = AsyncHttpDownloader::class.java
    open val isEnabled: Boolean = true
    open val favoritesManagerType: Type = FavoritesManager::class.java
    /**
     * Reads the type from the global instance, not from this object, and keeps the first result.
     * The type must be a Class with a public no-argument constructor.
     */
    val favoritesManager: FavoritesManager by lazy {
        val managerType = instance.favoritesManagerType as Class<*>
        managerType.getConstructor().newInstance() as FavoritesManager
    }

    companion object {
        @JvmField
        var instance: AppRuntime = AppRuntime()

        /**
         * The configured type must have a public constructor taking one String, which receives
         * appKey.
         */
        fun createApplicationInstance(appKey: String): ApplicationInstance {
            val instanceType = instance.config.applicationInstanceType as Class<*>
            return instanceType.getConstructor(String::class.java).newInstance(appKey) as ApplicationInstance
        }

        /**
         * downloaderType must be a Class with a public constructor taking a DownloadCallback; any
         * other Type fails the cast.
         */
        @JvmStatic
        fun createDownloader(callback: DownloadCallback): AsyncHttpDownloader {
            val constructor =
                (instance.downloaderType as Class<*>).getConstructor(DownloadCallback::class.java)
            return constructor.newInstance(callback) as AsyncHttpDownloader
        }
    }
}
