package network

/** Options for one AsyncHttpDownloader request. */
class HttpRequest {
    /**
     * By default a request is a plain GET that follows redirects and is not cacheable.
     */
    var method: String = "GET"
    var followRedirects: Boolean = true
    var isCacheable: Boolean = false
    var forceDownloader: Boolean = false
}
