package com.lanmetra.util.http;

import java.util.Map;

/** Outcome of an AsyncHttpDownloader request, delivered on the main thread; subclasses override what they need. */
public abstract class DownloadCallback {

    public void onResponse(byte[] body, int statusCode, Map<String, String> headers, boolean cacheable, boolean fromCache) {
    }

    public void onRedirect(String url) {
    }

    /**
     * A 304 is passed on as a cacheable response from the cache, carrying the cached body.
     */
    public void onNotModified(byte[] result, Map<String, String> headers) {
        onResponse(result, 304, headers, true, true);
    }

    public void onError(Exception exception) {
    }

    public void onCancelled() {
    }
}
