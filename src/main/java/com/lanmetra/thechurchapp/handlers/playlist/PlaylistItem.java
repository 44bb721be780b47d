package com.lanmetra.thechurchapp.handlers.playlist;

import com.google.gson.annotations.Expose;

import java.util.Objects;

/**
 * One playable media item of a playlist, with where its media lives and how far its download got.
 */
public class PlaylistItem {

    public enum DownloadState {
        UNKNOWN,
        ONLINE_FILE,
        DOWNLOAD_PENDING,
        DOWNLOAD_IN_PROGRESS,
        DOWNLOAD_COMPLETE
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
    public String audioUrl;

    @Expose
    public String videoUrl;

    @Expose
    public boolean downloadable;

    @Expose
    public String activeMediaItemSapId;

    @Expose
    public String activeMediaItemCustomId;

    @Expose
    public PlayTrackingData playTrackingData;

    @Expose
    public DownloadState downloadState = DownloadState.UNKNOWN;

    public boolean isDownloadable() {
        return downloadable && audioUrl != null;
    }

    /**
     * Items match when they stand for the same media, whatever their download state.
     */
    public boolean matches(PlaylistItem other) {
        return other != null && id != null && Objects.equals(id, other.id);
    }
}
