package com.lanmetra.thechurchapp.handlers.playlist;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.JsonAdapter;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

import java.util.Objects;

/**
 * One playable media item of a playlist, with where its media lives and how far its download got.
 */
public class PlaylistItem {

    /**
     * UNKNOWN and ONLINE_FILE let downloadItem start, and failures and lost files fall back to
     * ONLINE_FILE. The other states block a new download.
     */
    public enum DownloadState {
        UNKNOWN,
        ONLINE_FILE,
        DOWNLOAD_PENDING,
        DOWNLOAD_IN_PROGRESS,
        DOWNLOAD_COMPLETE
    }

    /**
     * The media entry the item plays: its ids and the giving action offered while it plays.
     */
    public static class MediaItem {
        @Expose
        public String sapId;

        @Expose
        public String customId;

        /**
         * Goes through NavigationHandler.GsonAdapter: written as a one-element array, read from an
         * object or an array.
         */
        @Expose
        @JsonAdapter(NavigationHandler.GsonAdapter.class)
        public ActionHandler giveAction;
    }

    /**
     * Tracking ids sent with play events.
     */
    public static class PlayTrackingData {
        @Expose
        public String playId;
    }

    @Expose
    public String id;

    @Expose
    public String title;

    @Expose
    public String subtitle;

    @Expose
    public String audioUrl;

    @Expose
    public String videoUrl;

    @Expose
    public ImageSet images;

    @Expose
    public boolean downloadable;

    @Expose
    public MediaItem activeMediaItem;

    @Expose
    public PlayTrackingData playTrackingData;

    @Expose
    public DownloadState downloadState = DownloadState.UNKNOWN;

    /**
     * Absolute path of the downloaded media file once the download completed.
     */
    @Expose
    public String localFile;

    public String getActiveMediaItemSapId() {
        return activeMediaItem != null ? activeMediaItem.sapId : null;
    }

    public String getActiveMediaItemCustomId() {
        return activeMediaItem != null ? activeMediaItem.customId : null;
    }

    public boolean isDownloadable() {
        // Only audio is downloaded, so an item without audioUrl is not downloadable.
        return downloadable && audioUrl != null;
    }

    /**
     * Items match when they stand for the same media, whatever their download state.
     */
    public boolean matches(PlaylistItem other) {
        // A null id matches nothing, not even another null id.
        return other != null && id != null && Objects.equals(id, other.id);
    }
}
