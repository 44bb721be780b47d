/*
 * Opens the media player full screen. Navigation is routed to FullscreenFragmentActivity, and
 * getFragment creates one MediaFragment on its first call and keeps it until resetFragment clears
 * it.
 */
package com.lanmetra.thechurchapp.handlers.playlist;

import com.lanmetra.thechurchapp.FullscreenFragmentActivity;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandler;
import com.lanmetra.thechurchapp.media.MediaFragment;

/**
 * Opens the full-screen player for the media player's playlist.
 */
public class PlaylistHandler extends ReactNativeHandler {

    /**
     * The JSON key for this type of handler
     */
    public static final String JSON_VALUE = "playlist";

    private HandlerFragment fragment;

    /**
     * newHandler later overwrites handlerName with the registry key, which is the same "playlist".
     */
    public PlaylistHandler() {
        type = HandlerType.Playlist;
        handlerName = JSON_VALUE;
    }

    @Override
    public Class<?> getTargetActivityClass() {
        return FullscreenFragmentActivity.class;
    }

    @Override
    public HandlerFragment getFragment() {
        if (fragment == null) {
            fragment = new MediaFragment(this);
        }
        return fragment;
    }

    @Override
    public void resetFragment() {
        fragment = null;
    }
}
