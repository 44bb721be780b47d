package com.lanmetra.thechurchapp.handlers.detail;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.handlers.common.ContentHandler;
import com.lanmetra.thechurchapp.handlers.common.ContentItem;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.util.SharingData;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * One media item's detail screen read from its feed: texts, poster images, what it shares, the
 * buttons above (preButtons) and below (postButtons) the description, and the playable media.
 */
public class MediaDetailHandler extends ContentHandler {

    /**
     * The JSON key for this type of handler
     */
    public static final String JSON_VALUE = "mediaDetail";

    @Expose
    public String headerTitle;

    @Expose
    public String subtitle;

    @Expose
    public List<String> extraSubtitles;

    @Expose
    public String description;

    @Expose
    public ImageSet images;

    @Expose
    public SharingData sharingData;

    @Expose
    public List<ContentItem> preButtons;

    @Expose
    public List<ContentItem> postButtons;

    /**
     * Starts as an empty item so hasAudio, hasVideo and initializePlaylist can read it before a
     * feed fills "media".
     */
    @Expose
    @SerializedName("media")
    public PlaylistItem playlistItem = new PlaylistItem();

    /**
     * Empty until initializePlaylist runs.
     */
    private ArrayList<PlaylistItem> playlist = new ArrayList<>();

    private HandlerFragment fragment;

    /**
     * newHandler sets handlerName again afterwards, to the name it looked up.
     */
    public MediaDetailHandler() {
        type = HandlerType.MediaDetail;
        handlerName = JSON_VALUE;
    }

    public String getHeaderTitle() {
        return headerTitle;
    }

    public String getExtraSubtitle(int index) {
        // Gives null for a missing list or an index out of range.
        return extraSubtitles != null && index >= 0 && index < extraSubtitles.size() ? extraSubtitles.get(index) : null;
    }

    /**
     * Index 0 gives the buttons above the description, 1 those below it.
     */
    public List<ContentItem> getButtons(int index) {
        // Any other index gives null, which hasButtons counts as no buttons.
        return index == 0 ? preButtons : index == 1 ? postButtons : null;
    }

    /**
     * Whether the group has a button that is shown.
     */
    public boolean hasButtons(int index) {
        List<ContentItem> buttons = getButtons(index);
        if (buttons != null) {
            for (ContentItem button : buttons) {
                // Null entries and hidden items don't count.
                if (button != null && !button.hideItem()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The action sheet offers sharing, so it has data when there is something to share.
     */
    public boolean hasActionSheetData() {
        return sharingData != null && sharingData.hasShareContent();
    }

    public boolean hasAudio() {
        return playlistItem.audioUrl != null;
    }

    public boolean hasVideo() {
        return playlistItem.videoUrl != null;
    }

    /**
     * The poster image best fitting the width, square or 16:9.
     */
    public URL getImageUrl(boolean square, int width) {
        // The height is width * 9 / 16 with integer division: 320 gives 180, 100 gives 56. Square
        // asks for width by width.
        return images != null ? images.getOptimalUrl(width, square ? width : width * 9 / 16, null) : null;
    }

    public PlaylistItem getPlaylistItem() {
        return playlistItem;
    }

    public ArrayList<PlaylistItem> getPlaylist() {
        return playlist;
    }

    /**
     * The playlist is this screen's media item, titled like the screen when it has no title of its
     * own.
     */
    public void initializePlaylist() {
        if (playlistItem.title == null) {
            playlistItem.title = title;
        }
        // Rebuilt on each call, so repeated calls leave one item, not duplicates.
        playlist = new ArrayList<>();
        playlist.add(playlistItem);
    }

    @Override
    public HandlerFragment getFragment() {
        // One fragment per handler, kept until resetFragment.
        if (fragment == null) {
            fragment = new MediaDetailFragment(this);
        }
        return fragment;
    }

    @Override
    public void resetFragment() {
        fragment = null;
    }
}
