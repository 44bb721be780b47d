/*
 * Performs one HTTP request per download call on a shared pool of worker threads. The result comes
 * back through a DownloadCallback on the main thread. The request carries the app's
 * RequestHeaders, then the per-call headers, then an If-None-Match taken from LocalCache. The
 * response takes one of four paths, for a 304, an unfollowed redirect, a normal response or an
 * exception. post delivers every outcome, and it turns the outcome into onCancelled if cancel was
 * called before delivery.
 */
package com.lanmetra.util.http;

import android.os.Handler;
import android.os.Looper;

import com.lanmetra.util.RequestHeaders;
import com.lanmetra.util.cache.CacheItem;
import com.lanmetra.util.cache.LocalCache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import http.Header;
import network.HttpRequest;

/** Fetches a URL on a background thread over HttpURLConnection with the app's RequestHeaders; cacheable requests are revalidated by ETag. */
public class AsyncHttpDownloader {

    /**
     * All instances share this pool of 4 threads, so at most four fetches run at once.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(4);

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final DownloadCallback callback;
    /**
     * The flag is volatile because cancel may be called on any thread, while it is read when the
     * main thread delivers the result.
     */
    private volatile boolean cancelled = false;

    public AsyncHttpDownloader(DownloadCallback callback) {
        this.callback = callback;
    }

    public void download(final String url, final List<Header> headers, HttpRequest request) {
        // A null request uses a default HttpRequest.
        final HttpRequest options = request != null ? request : new HttpRequest();
        EXECUTOR.execute(() -> fetch(url, headers, options));
    }

    public void cancel() {
        cancelled = true;
    }

    private void fetch(String url, List<Header> headers, HttpRequest options) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(options.getMethod());
            connection.setInstanceFollowRedirects(options.getFollowRedirects());
            // App-wide headers go first and per-call headers second, so a per-call header replaces
            // an app header of the same name.
            setHeaders(connection, RequestHeaders.getAll());
            setHeaders(connection, headers);

            // The cache key is the URL string itself. Requests that are not cacheable skip the
            // ETag and the store entirely.
            final CacheItem cacheItem = options.isCacheable() ? new CacheItem(url) : null;
            String etag = cacheItem != null ? LocalCache.getEtag(cacheItem) : null;
            if (etag != null) {
                connection.setRequestProperty("If-None-Match", etag);
            }

            final int status = connection.getResponseCode();
            final Map<String, String> responseHeaders = readHeaders(connection);
            // The cached bytes go to onNotModified. Its default reports them through onResponse as
            // status 304 with fromCache true.
            if (status == HttpURLConnection.HTTP_NOT_MODIFIED) {
                final byte[] cached = cacheItem != null ? LocalCache.read(cacheItem) : null;
                post(() -> callback.onNotModified(cached, responseHeaders));
                return;
            }
            String location = connection.getHeaderField("Location");
            // The 3xx range is checked only when redirects are not followed, so the caller chooses
            // what to do with the target.
            if (status / 100 == 3 && location != null && !options.getFollowRedirects()) {
                String resolved;
                try {
                    resolved = new URL(new URL(url), location).toString();
                } catch (MalformedURLException e) {
                    resolved = location;
                }
                final String target = resolved;
                post(() -> callback.onRedirect(target));
                return;
            }

            // The body is read only below 400, so error statuses report a null body.
            final byte[] body = status < 400 ? readBody(connection.getInputStream()) : null;
            String newEtag = responseHeaders.get("ETag");
            // Only a 200 that carries an ETag is stored.
            if (cacheItem != null && status == HttpURLConnection.HTTP_OK && newEtag != null) {
                LocalCache.put(cacheItem, body, newEtag);
            }
            final boolean cacheable = cacheItem != null;
            post(() -> callback.onResponse(body, status, responseHeaders, cacheable, false));
        } catch (final Exception e) {
            // Any exception, from URL parsing to reading the body, ends up in onError.
            post(() -> callback.onError(e));
        } finally {
            if (connection != null) {
                // Runs on every path, including the early returns.
                connection.disconnect();
            }
        }
    }

    private void post(final Runnable result) {
        mainHandler.post(() -> {
            // Cancellation is checked at delivery time and does not stop a fetch already under
            // way. Its result is simply replaced by onCancelled.
            if (cancelled) {
                callback.onCancelled();
            } else {
                result.run();
            }
        });
    }

    private static void setHeaders(HttpURLConnection connection, List<Header> headers) {
        if (headers == null) {
            return;
        }
        for (Header header : headers) {
            if (header.getValue() != null) {
                connection.setRequestProperty(header.getName(), header.getValue());
            }
        }
    }

    private static Map<String, String> readHeaders(HttpURLConnection connection) {
        // The case-insensitive order lets lookups such as "ETag" match however the server cases
        // the name.
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
            // The null key holds the status line and is skipped.
            if (field.getKey() != null && !field.getValue().isEmpty()) {
                // For a repeated header, only its last value is kept.
                headers.put(field.getKey(), field.getValue().get(field.getValue().size() - 1));
            }
        }
        return headers;
    }

    private static byte[] readBody(InputStream stream) throws IOException {
        try (InputStream in = stream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        }
    }
}
