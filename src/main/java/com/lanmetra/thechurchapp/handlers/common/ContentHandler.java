/*
 * Loads a handler's JSON feed. loadData starts a cacheable download of feedUri, and the response
 * goes to FeedLoaded, which fills the handler through populate and marks it complete. A download
 * already running or finished is not repeated. Any failure goes to FeedLoadError, and both
 * outcomes are passed on to the handler's fragment if it has one. destroy cancels a download still
 * running.
 */
package com.lanmetra.thechurchapp.handlers.common;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.util.AppRuntime;
import com.lanmetra.util.http.AsyncHttpDownloader;
import com.lanmetra.util.http.DownloadCallback;
import com.lanmetra.widgets.showcase.ShowcaseContentHandler;
import com.lanmetra.widgets.showcase.ShowcasePopup;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import network.HttpRequest;

/**
 * A navigation handler whose content is a JSON feed at its URL: the feed is downloaded, read into
 * the handler's @Expose fields, and the handler's fragment is told when it is ready.
 */
public class ContentHandler extends NavigationHandler {

    private static final String TAG = "ContentHandler";

    @Expose
    public String title;

    private AsyncHttpDownloader downloader;

    public ContentHandler() {
    }

    @Override
    public boolean loadData(String data) {
        // Given data skips the network and is parsed as if it had come back with status 200.
        if (data != null) {
            FeedLoaded(data, 200, null, false);
            return true;
        }
        // A download already running or finished is not repeated; a failed or reset state falls
        // through and tries again.
        if (dataState == DataState.DOWNLOADING || dataState == DataState.DOWNLOAD_COMPLETE) {
            return true;
        }
        if (feedUri == null) {
            // Without a URL nothing can load; HandlerFragment.onStart then shows its failure view.
            return false;
        }
        dataState = DataState.DOWNLOADING;
        HttpRequest request = new HttpRequest();
        request.setCacheable(true);
        downloader = AppRuntime.createDownloader(new DownloadCallback() {
            @Override
            public void onResponse(byte[] body, int statusCode, Map<String, String> headers, boolean cacheable, boolean fromCache) {
                // Clearing the field here means destroy later finds nothing to cancel.
                downloader = null;
                // A missing body or a status of 400 or above, such as 404, is a failure; any lower
                // status with a body is parsed.
                if (body == null || statusCode >= 400) {
                    FeedLoadError(new IOException("HTTP " + statusCode + " for " + feedUri));
                } else {
                    FeedLoaded(new String(body, StandardCharsets.UTF_8), statusCode, headers, fromCache);
                }
            }

            @Override
            public void onError(Exception exception) {
                downloader = null;
                FeedLoadError(exception);
            }
        });
        downloader.download(feedUri.toString(), TheChurchApp.addAuthorizationHeader(null), request);
        return true;
    }

    public void FeedLoaded(String responseString, int statusCode, Map<String, String> headers, boolean fromDisk) {
        try {
            if (parseJson(responseString)) {
                onParseCompleted();
                return;
            }
            FeedLoadError(new IOException("Empty feed for " + feedUri));
        } catch (RuntimeException e) {
            FeedLoadError(e);
        }
    }

    public void FeedLoadError(Exception e) {
        Log.e(TAG, "Feed failed: " + feedUri, e);
        // DOWNLOAD_FAILED lets the next loadData call try again.
        dataState = DataState.DOWNLOAD_FAILED;
        HandlerFragment fragment = getFragment();
        if (fragment != null) {
            fragment.onContentLoadFailed(e);
        }
    }

    protected boolean parseJson(String json) {
        if (TextUtils.isEmpty(json)) {
            return false;
        }
        populate(json);
        return true;
    }

    /**
     * Tells the handler's fragment that the content is ready; a showcase shows its popup instead.
     */
    protected void onParseCompleted() {
        // Set first so that hasContent is already true when the fragment reacts.
        dataState = DataState.DOWNLOAD_COMPLETE;
        if (this instanceof ShowcaseContentHandler) {
            ShowcasePopup.show((ShowcaseContentHandler) this);
            return;
        }
        HandlerFragment fragment = getFragment();
        if (fragment != null) {
            fragment.onContentLoaded();
        }
    }

    @Override
    public void destroy() {
        if (downloader != null) {
            downloader.cancel();
            downloader = null;
            // Resetting from DOWNLOADING lets a later loadData start over instead of waiting for a
            // download that will never answer.
            dataState = DataState.NOT_LOADED;
        }
        super.destroy();
    }
}
