/*
 * Holds the API base URL and loads an app in two chained downloads. resolveApp makes the key's
 * instance current and fetches its setup. loadStructure then fetches and parses the navigation
 * structure and tells the listener. fetch turns each download into either a UTF-8 body or an
 * exception, never both.
 */
package com.lanmetra.thechurchapp.api

import com.lanmetra.thechurchapp.ApplicationStructure
import com.lanmetra.thechurchapp.NavigationStructureParser
import com.lanmetra.thechurchapp.TheChurchApp
import com.lanmetra.thechurchapp.dataObjects.AppLoadContext
import com.lanmetra.thechurchapp.valleyfamilychurch.R
import com.lanmetra.util.AppRuntime
import com.lanmetra.util.ApplicationInstance
import com.lanmetra.util.http.DownloadCallback
import network.HttpRequest
import java.io.IOException
import java.net.URL

/**
 * Where the app's API lives, and the loading of an app key's setup and structure.
 */
class ApiConfig private constructor(val baseUrl: String) {

    /**
     * Resolves the path against the base, which readBaseUrl ends with a slash. Base …/api/ and
     * path apps/k/setup.json give …/api/apps/k/setup.json, while an absolute path replaces the
     * base.
     */
    fun resolveUrl(path: String): String = URL(URL(baseUrl), path).toString()

    fun resolveApp(appKey: String?, listener: AppLoadListener?) {
        // With no key and no current instance it returns without calling the listener.
        val key = appKey ?: ApplicationInstance.getCurrentInstance()?.appKey ?: return
        val instance = ApplicationInstance.getInstance(key)
        ApplicationInstance.setCurrentInstance(instance)
        fetch(resolveUrl("apps/$key/setup.json")) { body, error ->
            try {
                instance.applySetup(body ?: throw error!!)
            } catch (e: Exception) {
                listener?.onAppLoadError(instance, AppLoadContext.Setup, e)
            }
            // The structure loads even when setup failed, so the listener can get a Setup error
            // and then onAppLoaded.
            loadStructure(instance, listener)
        }
    }

    private fun loadStructure(instance: ApplicationInstance, listener: AppLoadListener?) {
        fetch(resolveUrl(instance.structureUrl ?: "apps/${instance.appKey}/structure.xml")) { body, error ->
            try {
                val structure = ApplicationStructure()
                NavigationStructureParser().parse(body ?: throw error!!, structure)
                // A structure with no tabs counts as an error, and instance.structure is set only
                // for a structure that has tabs.
                if (!structure.hasContent()) throw IOException("No tabs in the structure of ${instance.appKey}")
                instance.structure = structure
            } catch (e: Exception) {
                listener?.onAppLoadError(instance, AppLoadContext.Structure, e)
                return@fetch
            }
            listener?.onAppLoaded(instance)
        }
    }

    private fun fetch(url: String, onResult: (String?, Exception?) -> Unit) {
        val request = HttpRequest().apply { isCacheable = true }
        AppRuntime.createDownloader(object : DownloadCallback() {
            override fun onResponse(body: ByteArray?, statusCode: Int, headers: Map<String, String>?, cacheable: Boolean, fromCache: Boolean) {
                // A status of 400 or more, or a missing body, becomes an IOException naming the
                // status and the URL.
                if (body != null && statusCode < 400) onResult(String(body, Charsets.UTF_8), null)
                else onResult(null, IOException("HTTP $statusCode from $url"))
            }

            override fun onError(exception: Exception) = onResult(null, exception)
        }).download(url, TheChurchApp.addAuthorizationHeader(null), request)
    }

    companion object {
        private var instance: ApiConfig? = null

        @JvmStatic
        @Synchronized
        fun getInstance(): ApiConfig = instance ?: ApiConfig(readBaseUrl()).also { instance = it }

        private fun readBaseUrl(): String {
            // A tca.api.base_url system property overrides the resource.
            val url = System.getProperty("tca.api.base_url") ?: TheChurchApp.getAppContext().getString(R.string.api_base_url)
            return if (url.endsWith("/")) url else "$url/"
        }

        @JvmStatic
        val isAppUtility: Boolean
            get() = TheChurchApp.getAppContext().resources.getBoolean(R.bool.app_utility)

        @JvmStatic
        val isDebugApp: Boolean
            get() = isAppUtility

        @JvmStatic
        fun skipDefaultAppKey(): Boolean = isAppUtility
    }
}
