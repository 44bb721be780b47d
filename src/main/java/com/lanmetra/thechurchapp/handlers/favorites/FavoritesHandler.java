/*
 * Downloads one favorites category for the root app and publishes it as table rows. refresh builds
 * the URL from the root app key and the lowercased category name, and fetches it with the
 * authorization header. It parses the body as an array of TableRow, reading only @Expose fields,
 * replaces tableRows, then announces REFRESHED by local broadcast. Without a root app, refresh
 * does nothing. A failed fetch only logs and leaves the previous rows in place.
 */
package com.lanmetra.thechurchapp.handlers.favorites;

import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.GsonBuilder;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.ApiConfig;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.util.AppRuntime;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.http.DownloadCallback;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Keeps one category of the user's favorites as table rows; listeners hear of changes through
 * "favoritesEvent" local broadcasts carrying an "eventType".
 */
public class FavoritesHandler {

    public enum FavoritesEventType {
        REFRESHED
    }

    public final FavoritesCategory category;

    public List<TableRow> tableRows = new ArrayList<>();

    public FavoritesHandler(FavoritesCategory category) {
        this.category = category;
    }

    /**
     * Loads the root app's favorites of this category (apps/KEY/favorites/CATEGORY.json, an array
     * of rows) and broadcasts REFRESHED once they replace tableRows.
     */
    public void refresh() {
        ApplicationInstance root = ApplicationInstance.getRootInstance();
        if (root == null) {
            return;
        }
        final String url = ApiConfig.getInstance().resolveUrl("apps/" + root.appKey + "/favorites/" + category.name().toLowerCase(Locale.ROOT) + ".json");
        AppRuntime.createDownloader(new DownloadCallback() {
            @Override
            public void onResponse(byte[] body, int statusCode, Map<String, String> headers, boolean cacheable, boolean fromCache) {
                // A null body or a status of 400 or above leaves tableRows untouched and sends no
                // broadcast.
                if (body == null || statusCode >= 400) {
                    Log.w("Favorites", "HTTP " + statusCode + " from " + url);
                    return;
                }
                TableRow[] rows = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(new String(body, StandardCharsets.UTF_8), TableRow[].class);
                // A body that is JSON null yields an empty list rather than null, so tableRows
                // stays non-null after a refresh.
                tableRows = rows != null ? new ArrayList<>(Arrays.asList(rows)) : new ArrayList<TableRow>();
                Intent intent = new Intent("favoritesEvent");
                // The enum constant travels as a Serializable extra under "eventType".
                intent.putExtra("eventType", FavoritesEventType.REFRESHED);
                LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).sendBroadcast(intent);
            }

            @Override
            public void onError(Exception exception) {
                Log.w("Favorites", "Loading " + url + " failed", exception);
            }
        }).download(url, TheChurchApp.addAuthorizationHeader(null), null);
    }
}
