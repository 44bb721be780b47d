package network

/** A URL that Glide fetches through GlideUrlModelLoader and the project's downloader; equal (and disk-cached) by URL. */
class GlideUrl @JvmOverloads constructor(
    val url: String,
    val requestOptions: HttpRequest = HttpRequest(),
    val requestTracker: RequestTracker? = null
) {
    /**
     * Options and tracker are left out, so one URL with different options is the same key.
     */
    override fun equals(other: Any?) = other is GlideUrl && other.url == url

    override fun hashCode() = url.hashCode()

    override fun toString() = url
}
