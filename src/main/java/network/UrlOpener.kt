package network

import com.lanmetra.util.AppRuntime
import com.lanmetra.util.http.DownloadCallback

/** Opens a URL on the server side: a plain GET whose answer is dropped, so a short link counts its visit. */
object UrlOpener {
    fun open(url: String) {
        // The callback overrides nothing, so the answer and any error are ignored.
        AppRuntime.createDownloader(object : DownloadCallback() {}).download(url, null, HttpRequest())
    }
}
