/*
 * Stores every tracked media item as JSON in the playlist preferences, keyed by its id, and drives
 * the downloads of their audio. downloadItem marks an item DOWNLOAD_PENDING, then IN_PROGRESS on
 * the main looper. It writes the fetched bytes to a file in the app's media directory and ends at
 * DOWNLOAD_COMPLETE, or at ONLINE_FILE if anything fails. Every state change goes through
 * setState, which saves the item, tells the listeners and sends a local broadcast. Adding a new
 * item also fires onLibraryChanged. activeDownloads records the ids being fetched in this process,
 * and checkAndMigrateMediaDownloads skips them.
 */
package com.lanmetra.thechurchapp.handlers.playlist;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.util.AppRuntime;
import com.lanmetra.util.http.DownloadCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The downloaded and downloading media items, kept in the playlist preferences as JSON under each
 * item's id; listeners hear when an item or the whole library changes.
 */
public final class PlaylistLibrary {

    public interface Listener {
        void onItemUpdated(PlaylistItem item);

        void onLibraryChanged();
    }

    /**
     * Broadcast action sent on every state change, carrying the item's id under
     * EXTRA_DOWNLOAD_KEY.
     */
    public static final String DOWNLOAD_EVENT = "mediaDownloadEvent";

    public static final String EXTRA_DOWNLOAD_KEY = "downloadKey";

    private static final String TAG = "PlaylistLibrary";

    private static final String DOWNLOADS_DIR = "media";

    private static final Gson GSON = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    private static final List<Listener> listeners = new ArrayList<>();

    /**
     * Ids downloading in this process, kept only in memory. After a restart it is empty, so a
     * stored PENDING or IN_PROGRESS state no longer matches a running download, and
     * checkAndMigrateMediaDownloads resets such items.
     */
    private static final Set<String> activeDownloads = new HashSet<>();

    private PlaylistLibrary() {}

    /**
     * The library's copy of the item with this id, or null when the library does not hold it.
     */
    public static PlaylistItem getItem(String identifier) {
        if (identifier == null) {
            return null;
        }
        String json = TheChurchApp.getPlaylistPreferences().getString(identifier, null);
        // Each read parses a new object, so changes to the result are not stored until save is
        // called.
        return json != null ? GSON.fromJson(json, PlaylistItem.class) : null;
    }

    /**
     * The library's copy of the item, or the item itself when the library does not hold it.
     */
    public static PlaylistItem getItem(PlaylistItem item) {
        PlaylistItem stored = item != null ? getItem(item.id) : null;
        return stored != null ? stored : item;
    }

    /**
     * Every item the library holds.
     */
    public static List<PlaylistItem> getItems() {
        List<PlaylistItem> items = new ArrayList<>();
        // Skips preference values that are not strings; the order follows the preference map, not
        // the order in which items were added.
        for (Object json : TheChurchApp.getPlaylistPreferences().getAll().values()) {
            if (json instanceof String) {
                items.add(GSON.fromJson((String) json, PlaylistItem.class));
            }
        }
        return items;
    }

    /**
     * The downloaded file of a completed item, or null when it has none.
     */
    public static File getDownloadedFile(PlaylistItem item) {
        // A file is returned only when all three hold: the state is complete, a path is recorded,
        // and the file still exists on disk.
        if (item == null || item.downloadState != PlaylistItem.DownloadState.DOWNLOAD_COMPLETE || item.localFile == null) {
            return null;
        }
        File file = new File(item.localFile);
        return file.exists() ? file : null;
    }

    /**
     * Queues the item's audio for download; true when it was queued.
     */
    public static boolean downloadItem(final PlaylistItem item) {
        if (item == null || item.id == null || !item.isDownloadable()) {
            return false;
        }
        // Only items not yet in the download flow can start. A call on an item that is PENDING,
        // IN_PROGRESS or COMPLETE returns false.
        if (item.downloadState != PlaylistItem.DownloadState.UNKNOWN && item.downloadState != PlaylistItem.DownloadState.ONLINE_FILE) {
            return false;
        }
        final File file = new File(getDownloadsDir(TheChurchApp.getAppContext()), fileNameFor(item));
        // Checked before setState saves the item, because saving makes it present; only a newly
        // stored item triggers onLibraryChanged.
        boolean added = getItem(item.id) == null;
        activeDownloads.add(item.id);
        setState(item, PlaylistItem.DownloadState.DOWNLOAD_PENDING);
        if (added) {
            notifyLibraryChanged();
        }
        // The fetch starts on a later turn of the main looper, so the caller gets true while the
        // item is still PENDING, and IN_PROGRESS follows afterwards.
        new Handler(Looper.getMainLooper()).post(() -> {
            setState(item, PlaylistItem.DownloadState.DOWNLOAD_IN_PROGRESS);
            AppRuntime.createDownloader(new DownloadCallback() {
                @Override
                public void onResponse(byte[] body, int statusCode, Map<String, String> headers, boolean cacheable, boolean fromCache) {
                    if (body == null || statusCode >= 400) {
                        downloadFailed(item, file, new IOException("HTTP " + statusCode + " for " + item.audioUrl));
                        return;
                    }
                    // The whole body is held in memory and written in one go; a write failure is
                    // handled like a failed fetch.
                    try (OutputStream out = new FileOutputStream(file)) {
                        out.write(body);
                    } catch (IOException e) {
                        downloadFailed(item, file, e);
                        return;
                    }
                    // The path and activeDownloads are updated before setState, so the saved JSON
                    // and the listeners already see the finished item together with its file.
                    item.localFile = file.getAbsolutePath();
                    activeDownloads.remove(item.id);
                    setState(item, PlaylistItem.DownloadState.DOWNLOAD_COMPLETE);
                }

                @Override
                public void onError(Exception exception) {
                    downloadFailed(item, file, exception);
                }

                @Override
                public void onCancelled() {
                    downloadFailed(item, file, null);
                }
            }).download(item.audioUrl, null, null);
        });
        return true;
    }

    /**
     * Moves downloads kept in an older file layout to the current one; downloads no longer running
     * and completed ones whose file is gone become downloadable again.
     */
    public static void checkAndMigrateMediaDownloads(Context context) {
        // Example: an item stored as IN_PROGRESS by an earlier run and not in activeDownloads
        // becomes ONLINE_FILE. A COMPLETE item whose file was deleted also becomes ONLINE_FILE and
        // loses its path. A COMPLETE item at another path is renamed to the name fileNameFor
        // gives. Items left as they are skip save.
        File dir = getDownloadsDir(context);
        boolean changed = false;
        for (PlaylistItem item : getItems()) {
            if (item.id == null || activeDownloads.contains(item.id)) {
                continue;
            }
            if (item.downloadState == PlaylistItem.DownloadState.DOWNLOAD_PENDING
                    || item.downloadState == PlaylistItem.DownloadState.DOWNLOAD_IN_PROGRESS) {
                item.downloadState = PlaylistItem.DownloadState.ONLINE_FILE;
            } else if (item.downloadState == PlaylistItem.DownloadState.DOWNLOAD_COMPLETE) {
                File current = item.localFile != null ? new File(item.localFile) : null;
                File target = new File(dir, fileNameFor(item));
                if (current == null || !current.exists()) {
                    item.downloadState = PlaylistItem.DownloadState.ONLINE_FILE;
                    item.localFile = null;
                } else if (!current.equals(target) && current.renameTo(target)) {
                    item.localFile = target.getAbsolutePath();
                } else {
                    continue;
                }
            } else {
                continue;
            }
            save(item);
            changed = true;
        }
        // One library-change notice covers every item changed in the pass; no per-item listener
        // calls or broadcasts are sent here.
        if (changed) {
            notifyLibraryChanged();
        }
    }

    private static void downloadFailed(PlaylistItem item, File file, Exception e) {
        Log.w(TAG, "Download failed: " + item.audioUrl, e);
        // Removes a partial or empty file; deleting a file that does not exist just returns false.
        file.delete();
        item.localFile = null;
        activeDownloads.remove(item.id);
        setState(item, PlaylistItem.DownloadState.ONLINE_FILE);
    }

    /**
     * The state is set, then stored, then announced to listeners and by broadcast, so anything
     * they read from the library already sees the new state.
     */
    private static void setState(PlaylistItem item, PlaylistItem.DownloadState state) {
        item.downloadState = state;
        save(item);
        // Iterates over a copy, so a listener may add or remove listeners while it is being
        // notified.
        for (Listener listener : new ArrayList<>(listeners)) {
            listener.onItemUpdated(item);
        }
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext())
                .sendBroadcast(new Intent(DOWNLOAD_EVENT).putExtra(EXTRA_DOWNLOAD_KEY, item.id));
    }

    private static void save(PlaylistItem item) {
        // apply writes to disk in the background, but later reads through the same preferences
        // already return the new value.
        TheChurchApp.getPlaylistPreferences().edit().putString(item.id, GSON.toJson(item)).apply();
    }

    private static void notifyLibraryChanged() {
        for (Listener listener : new ArrayList<>(listeners)) {
            listener.onLibraryChanged();
        }
    }

    private static File getDownloadsDir(Context context) {
        File dir = new File(context.getFilesDir(), DOWNLOADS_DIR);
        // Creates the directory on demand; mkdirs does nothing when it already exists.
        dir.mkdirs();
        return dir;
    }

    /**
     * item.id must be non-null; both callers check it first. Example: id "a/b 1" with an audioUrl
     * ending in "talk.mp3" gives "a_b_1.mp3". When the last path segment has no dot, the name gets
     * no extension.
     */
    private static String fileNameFor(PlaylistItem item) {
        String name = item.id.replaceAll("[^A-Za-z0-9._-]", "_");
        String lastSegment = item.audioUrl != null ? Uri.parse(item.audioUrl).getLastPathSegment() : null;
        int dot = lastSegment != null ? lastSegment.lastIndexOf('.') : -1;
        return dot >= 0 ? name + lastSegment.substring(dot).replaceAll("[^A-Za-z0-9.]", "") : name;
    }

    public static void addListener(Listener listener) {
        // Registering the same listener twice keeps a single entry, so it hears each event once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void removeListener(Listener listener) {
        listeners.remove(listener);
    }
}
