/*
 * Queues JSON bodies with their target URLs in a no-backup preference and posts them from one
 * background thread. uploadMetric and uploadDeviceStatusMetrics build a body, add the current app
 * key and session id, and enqueue it. enqueue stores the item and, once transmitQueuedItems has
 * marked the current app context, sends the whole queue. Every read and write of the queue runs on
 * the single executor, so no two of them overlap.
 */
package com.lanmetra.thechurchapp.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.MetricData;
import com.lanmetra.util.AppRuntime;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.RequestHeaders;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import http.Header;

/**
 * Posts metrics and device status as JSON in the background. Items wait queued in the no-backup
 * preferences until transmitQueuedItems (30 s after the app starts), then go out as they come;
 * what cannot be sent stays queued. A disabled AppRuntime queues and sends nothing.
 */
public class AsyncDataUploader {

    private static final String TAG = "AsyncDataUploader";
    private static final String QUEUE_KEY = "upload_queue";
    private static final AsyncDataUploader instance = new AsyncDataUploader();

    /**
     * One thread, so queue reads, writes and sends run one after another in submission order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    /**
     * Set by transmitQueuedItems; until it equals the current app context, enqueued items are only
     * stored.
     */
    private volatile Context transmittingApp;

    public static AsyncDataUploader getInstance() {
        return instance;
    }

    public static void transmitQueuedItems() {
        if (!AppRuntime.instance.isEnabled()) return;
        instance.transmittingApp = TheChurchApp.getAppContext();
        instance.executor.execute(instance::sendQueue);
    }

    public void uploadMetric(MetricData data, String url) {
        JsonObject body = gson.toJsonTree(data).getAsJsonObject();
        addSessionFields(body);
        // A null or empty URL falls back to the API's metrics endpoint.
        enqueue(url != null && !url.isEmpty() ? url : ApiConfig.getInstance().resolveUrl("metrics"), body);
    }

    public void uploadDeviceStatusMetrics() {
        List<Pair<String, String>> pairs = new ArrayList<>();
        TheChurchApp.addAnalyticsPairs(pairs);
        JsonObject body = new JsonObject();
        for (Pair<String, String> pair : pairs) {
            // A later pair with the same name replaces the earlier one.
            body.addProperty(pair.first, pair.second);
        }
        addSessionFields(body);
        enqueue(ApiConfig.getInstance().resolveUrl("device-status"), body);
    }

    private void addSessionFields(JsonObject body) {
        ApplicationInstance current = ApplicationInstance.getCurrentInstance();
        // Without a current instance the body goes out with no appKey or sessionId.
        if (current != null) {
            body.addProperty("appKey", current.appKey);
            body.addProperty("sessionId", current.getSessionId());
        }
    }

    private void enqueue(final String url, final JsonObject body) {
        if (!AppRuntime.instance.isEnabled()) return;
        // Decided on the caller's thread when the item is queued, not when the executor stores it.
        final boolean send = transmittingApp == TheChurchApp.getAppContext();
        executor.execute(() -> {
            JsonObject item = new JsonObject();
            item.addProperty("url", url);
            item.add("body", body);
            JsonArray queue = readQueue();
            queue.add(item);
            writeQueue(queue);
            if (send) sendQueue();
        });
    }

    private void sendQueue() {
        JsonArray queue = readQueue();
        JsonArray remaining = new JsonArray();
        for (JsonElement element : queue) {
            JsonObject item = element.getAsJsonObject();
            // After the first failure every later item is kept unsent, so queue order holds. With
            // A, B and C queued and B failing, A is sent and B and C stay queued.
            if (remaining.size() == 0) {
                try {
                    post(item.get("url").getAsString(), item.get("body").toString());
                    continue;
                } catch (IOException e) {
                    Log.w(TAG, "Upload failed, kept queued: " + e);
                }
            }
            remaining.add(item);
        }
        writeQueue(remaining);
    }

    private static void post(String url, String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            for (Header header : RequestHeaders.getAll()) {
                // Headers with a null value are left out.
                if (header.getValue() != null) connection.setRequestProperty(header.getName(), header.getValue());
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // A 4xx or 5xx reply counts as a failure, so the item stays queued.
            if (status >= 400) throw new IOException("HTTP " + status + " from " + url);
        } finally {
            connection.disconnect();
        }
    }

    private static JsonArray readQueue() {
        String stored = TheChurchApp.getNoBackupPreferences().getString(QUEUE_KEY, null);
        try {
            return stored != null ? JsonParser.parseString(stored).getAsJsonArray() : new JsonArray();
        } catch (RuntimeException e) {
            return new JsonArray();
        }
    }

    private static void writeQueue(JsonArray queue) {
        SharedPreferences.Editor editor = TheChurchApp.getNoBackupPreferences().edit();
        // An empty queue removes the key instead of storing an empty array; commit writes
        // synchronously on the executor thread.
        if (queue.size() > 0) editor.putString(QUEUE_KEY, queue.toString());
        else editor.remove(QUEUE_KEY);
        editor.commit();
    }
}
