package com.lanmetra.thechurchapp.handlers.playlist;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lanmetra.thechurchapp.TheChurchApp;

import java.util.ArrayList;
import java.util.List;

/**
 * The downloaded and downloading media items, kept in the playlist preferences as JSON under each
 * item's id; listeners hear when an item or the whole library changes.
 */
public final class PlaylistLibrary {

    public interface Listener {
        void onItemUpdated(PlaylistItem item);

        void onLibraryChanged();
    }

    private static final Gson GSON = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    private static final List<Listener> listeners = new ArrayList<>();

    private PlaylistLibrary() {}

    /**
     * The library's copy of the item with this id, or null when the library does not hold it.
     */
    public static PlaylistItem getItem(String identifier) {
        if (identifier == null) {
            return null;
        }
        String json = TheChurchApp.getPlaylistPreferences().getString(identifier, null);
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
     * Queues the item's audio for download; true when it was queued.
     */
    public static boolean downloadItem(PlaylistItem item) {
        throw new UnsupportedOperationException("#6");
    }

    /**
     * Moves downloads kept in an older file layout to the current one.
     */
    public static void checkAndMigrateMediaDownloads(Context context) {
        throw new UnsupportedOperationException("#6");
    }

    public static void addListener(Listener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void removeListener(Listener listener) {
        listeners.remove(listener);
    }
}
