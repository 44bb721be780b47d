/*
 * Shows the library's downloaded and downloading items as a table screen and plays them when
 * tapped. loadData rebuilds the list from PlaylistLibrary, drops items that are back at
 * ONLINE_FILE, and turns the rest into feed JSON that FeedLoaded renders as rows. The fragment
 * listens to the library and reloads on every change. On a tap, onClick maps the row back to its
 * position and hands the player a playlist whose finished downloads point at local files. onClick
 * relies on the rows following the order of items.
 */
package com.lanmetra.thechurchapp.handlers.downloads;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary;
import com.lanmetra.thechurchapp.handlers.table.TableFragment;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;
import com.lanmetra.thechurchapp.media.MediaPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The "mediaDownloads" screen: lists the PlaylistLibrary's downloaded and downloading items; a tap
 * plays them from that row, downloaded ones from their file.
 */
public class MediaDownloadsHandler extends TableHandler {

    /**
     * The JSON key for this type of handler
     */
    public static final String JSON_VALUE = "mediaDownloads";

    private static final Gson GSON = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    private List<PlaylistItem> items = new ArrayList<>();

    private HandlerFragment fragment;

    public MediaDownloadsHandler() {
        handlerName = JSON_VALUE;
    }

    /**
     * The rows are read from the library rather than a feed, every time.
     */
    @Override
    public boolean loadData(String data) {
        // getItems returns a newly built list, so removeIf trims only this screen's copy; items in
        // UNKNOWN or any download state stay listed.
        items = PlaylistLibrary.getItems();
        // Failed downloads and lost files are back at ONLINE_FILE: only downloaded and downloading items are listed.
        items.removeIf(item -> item.downloadState == PlaylistItem.DownloadState.ONLINE_FILE);
        JsonArray rows = new JsonArray();
        for (PlaylistItem item : items) {
            JsonObject row = new JsonObject();
            row.addProperty("name", item.title);
            row.addProperty("alternative", item.subtitle);
            if (item.images != null) {
                row.add("images", GSON.toJsonTree(item.images));
            }
            rows.add(row);
        }
        JsonObject feed = new JsonObject();
        feed.addProperty("title", "Downloads");
        feed.add("items", rows);
        // Passes the built JSON through the table's normal feed loading with status 200, in place
        // of a downloaded feed.
        FeedLoaded(feed.toString(), 200, null, true);
        // Always reports success; an empty library gives a table with no rows.
        return true;
    }

    /**
     * The listed items as the player should play them: downloaded ones from their file.
     */
    public List<PlaylistItem> getPlaylist() {
        // Changes the listed items in place: a completed download's audioUrl is replaced by a file
        // URI. After one call, those items keep pointing at the local file.
        List<PlaylistItem> playlist = new ArrayList<>();
        for (PlaylistItem item : items) {
            File file = PlaylistLibrary.getDownloadedFile(item);
            if (file != null) {
                item.audioUrl = Uri.fromFile(file).toString();
            }
            playlist.add(item);
        }
        return playlist;
    }

    @Override
    public HandlerFragment getFragment() {
        if (fragment == null) {
            fragment = new MediaDownloadsFragment(this);
        }
        return fragment;
    }

    @Override
    public void resetFragment() {
        fragment = null;
    }

    /**
     * The list of downloads, reloaded whenever the library changes.
     */
    public static class MediaDownloadsFragment extends TableFragment implements PlaylistLibrary.Listener {

        public MediaDownloadsFragment() {
        }

        @SuppressLint("ValidFragment")
        public MediaDownloadsFragment(NavigationHandler handler) {
            super(handler);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = super.onCreateView(inflater, container, savedInstanceState);
            // Registering here and unregistering in onDestroyView ties the listener to the view's
            // lifetime; addListener ignores a listener that is already registered.
            PlaylistLibrary.addListener(this);
            return view;
        }

        @Override
        public void onDestroyView() {
            PlaylistLibrary.removeListener(this);
            super.onDestroyView();
        }

        @Override
        public void onItemUpdated(PlaylistItem item) {
            // Any item state change, such as reaching DOWNLOAD_COMPLETE, reloads the whole list.
            handler.loadData();
        }

        @Override
        public void onLibraryChanged() {
            handler.loadData();
        }

        @Override
        public void onClick(View view) {
            MediaDownloadsHandler downloads = (MediaDownloadsHandler) handler;
            // The tapped view's tag is looked up in tableRows, and its index selects the start
            // position in getPlaylist, which follows the order of items. A tag that is not found
            // gives -1, and nothing plays.
            int index = downloads.tableRows != null ? downloads.tableRows.indexOf(view.getTag()) : -1;
            if (index >= 0) {
                MediaPlayer player = MediaPlayer.getInstance();
                // Sets autoPlay on the shared player, starts the playlist at the tapped row, and
                // shows the player over this fragment's activity.
                player.autoPlay = true;
                player.playPlaylist(downloads.getPlaylist(), index, false);
                player.showPlayerFor(getActivity());
            }
        }
    }
}
