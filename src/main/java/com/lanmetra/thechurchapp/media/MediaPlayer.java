/*
 * Wraps one lazily created android.media.MediaPlayer in a process-wide singleton that plays a list
 * of items one at a time. It tracks progress in a PlaybackState kept here. Commands such as
 * playPlaylist, playItemAt, play, pause and seekTo start a transition, and the platform player's
 * callbacks (prepared, completion, seek done, info, error) finish it asynchronously. Every state
 * change goes through setState, which notifies observers. Buffering, rendering, speed and
 * video-size changes raise only a general change. Getters read duration, position and video size
 * from the platform player only while an item is loaded, and return 0 otherwise.
 */
package com.lanmetra.thechurchapp.media;

import android.app.Activity;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Build;
import android.view.SurfaceHolder;

import androidx.databinding.BaseObservable;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistHandler;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.util.PlaybackState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import cast.CastUtils;

/**
 * The app's one player, on android.media.MediaPlayer. Observers get property 12 when the playback
 * state changes and a general change (id 0) for that and every other change.
 */
public class MediaPlayer extends BaseObservable {
    public static final int PROPERTY_STATE = 12;

    /**
     * Assigned only in getInstance, so every caller shares this one object.
     */
    private static MediaPlayer instance;

    public boolean autoPlay;
    /** Set while the player screen is in the background. */
    public boolean paused;
    public boolean isVideo;
    public boolean wasLoadError;
    public boolean hideGiveButton;

    private android.media.MediaPlayer player;
    private List<PlaylistItem> playlist = new ArrayList<>();
    /**
     * playPlaylist moves the previous list here before installing the new one, and clearCache
     * empties it.
     */
    private List<PlaylistItem> fallbackPlaylist = new ArrayList<>();
    /**
     * -1 means no item has been chosen yet, and getCurrentItem returns null for it.
     */
    private int currentIndex = -1;
    private PlaybackState state = PlaybackState.Idle;
    /**
     * Remembered when a seek begins so that the seek-complete callback can return to Started,
     * Paused and so on. Seeking itself is never stored here, so repeated seeks keep the first
     * state.
     */
    private PlaybackState stateBeforeSeek = PlaybackState.Idle;
    private boolean videoEnabled;
    private boolean buffering;
    private boolean videoRendering;
    private float playbackSpeed = 1f;

    public static synchronized MediaPlayer getInstance() {
        if (instance == null) {
            instance = new MediaPlayer();
        }
        return instance;
    }

    /** Drops the playlist kept from before the current one. */
    public static void clearCache() {
        if (instance != null) {
            instance.fallbackPlaylist = new ArrayList<>();
        }
    }

    /**
     * Built on first use and reused for every item, with reset() in playItemAt clearing it between
     * sources. The error listener returns true to mark the error as handled, so the platform does
     * not also call the completion listener.
     */
    private android.media.MediaPlayer getPlayer() {
        if (player == null) {
            player = new android.media.MediaPlayer();
            player.setOnPreparedListener(mp -> onPrepared());
            player.setOnCompletionListener(mp -> onCompletion());
            player.setOnSeekCompleteListener(mp -> setState(stateBeforeSeek));
            player.setOnVideoSizeChangedListener((mp, width, height) -> notifyChange());
            player.setOnInfoListener((mp, what, extra) -> onInfo(what));
            player.setOnErrorListener((mp, what, extra) -> {
                onLoadError();
                return true;
            });
        }
        return player;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        notifyPropertyChanged(PROPERTY_STATE);
        notifyChange();
    }

    private void onLoadError() {
        wasLoadError = true;
        setState(PlaybackState.Error);
    }

    /**
     * With autoPlay set, the state goes straight from Preparing to Started. Otherwise it waits in
     * Prepared until play() is called.
     */
    private void onPrepared() {
        if (autoPlay) {
            start();
        } else {
            setState(PlaybackState.Prepared);
        }
    }

    /**
     * Moves to the next item with autoPlay forced on, so a list keeps playing. After the last item
     * of a three-item list (index 2), 3 < 3 fails and the state becomes Completed.
     */
    private void onCompletion() {
        if (currentIndex + 1 < playlist.size()) {
            autoPlay = true;
            playItemAt(currentIndex + 1);
        } else {
            setState(PlaybackState.Completed);
        }
    }

    /**
     * Returns true only for the buffering and rendering codes it records. Any other code returns
     * false and raises no change.
     */
    private boolean onInfo(int what) {
        if (what == android.media.MediaPlayer.MEDIA_INFO_BUFFERING_START || what == android.media.MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            // BUFFERING_START sets the flag and BUFFERING_END clears it.
            buffering = what == android.media.MediaPlayer.MEDIA_INFO_BUFFERING_START;
        } else if (what == android.media.MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            videoRendering = true;
        } else {
            return false;
        }
        notifyChange();
        return true;
    }

    /**
     * The stored speed is applied on every start, so a resumed or newly prepared item plays at
     * playbackSpeed.
     */
    private void start() {
        getPlayer().start();
        applyPlaybackSpeed();
        setState(PlaybackState.Started);
    }

    /** With video false, items play their audio even when they have video. */
    public void playPlaylist(List<PlaylistItem> items, int index, boolean video) {
        // The list is copied, so later changes to the caller's list do not reach the player. With
        // an out-of-range index, the new list is still installed but nothing is loaded, and
        // currentIndex keeps its old value.
        fallbackPlaylist = playlist;
        playlist = new ArrayList<>(items);
        videoEnabled = video;
        playItemAt(index);
    }

    public void playItemAt(int index) {
        if (index < 0 || index >= playlist.size()) {
            return;
        }
        currentIndex = index;
        PlaylistItem item = playlist.get(index);
        // Video is chosen when the item has a video URL and either video is enabled or there is no
        // audio URL. For example, a video-only item still plays video with video set to false.
        isVideo = item.videoUrl != null && (videoEnabled || item.audioUrl == null);
        String url = isVideo ? item.videoUrl : item.audioUrl;
        android.media.MediaPlayer mp = getPlayer();
        // reset() returns the platform player to its idle state so that setDataSource may be
        // called again.
        mp.reset();
        wasLoadError = false;
        buffering = false;
        videoRendering = false;
        // Preparing is published before the source is set, so a missing URL or an IOException
        // moves the state from Preparing to Error with wasLoadError set.
        setState(PlaybackState.Preparing);
        if (url == null) {
            onLoadError();
            return;
        }
        try {
            mp.setDataSource(TheChurchApp.getAppContext(), Uri.parse(url));
            // prepareAsync returns at once, and onPrepared or the error listener continues later.
            mp.prepareAsync();
        } catch (IOException e) {
            onLoadError();
        }
    }

    public void play() {
        // From Prepared, Paused or Completed, the already loaded player is started. After Idle or
        // Error, the current item is reloaded with autoPlay so it starts once prepared. Other
        // states, such as Preparing or Seeking, are ignored.
        if (state == PlaybackState.Prepared || state == PlaybackState.Paused || state == PlaybackState.Completed) {
            start();
        } else if ((state == PlaybackState.Idle || state == PlaybackState.Error) && hasActiveItem()) {
            autoPlay = true;
            playItemAt(currentIndex);
        }
    }

    public void pause() {
        if (state == PlaybackState.Started) {
            getPlayer().pause();
            setState(PlaybackState.Paused);
        }
    }

    public void togglePlayPause() {
        if (isPlaying()) {
            pause();
        } else {
            play();
        }
    }

    public void togglePlayback() {
        togglePlayPause();
    }

    public void seekTo(int positionMsec) {
        // Only loaded, non-live items seek, and the state stays Seeking until the platform reports
        // that the seek is done.
        if (isSeekable()) {
            if (state != PlaybackState.Seeking) {
                stateBeforeSeek = state;
            }
            setState(PlaybackState.Seeking);
            getPlayer().seekTo(positionMsec);
        }
    }

    /** A live stream is reloaded, which joins it at the live edge. */
    public void seekToLive() {
        if (isLiveStream()) {
            autoPlay = true;
            playItemAt(currentIndex);
        }
    }

    public void showNowPlaying(Activity activity) {
        showPlayerFor(activity);
    }

    public void showPlayerFor(Activity activity) {
        new PlaylistHandler().navigate(activity);
    }

    public void setDisplay(SurfaceHolder holder) {
        getPlayer().setDisplay(holder);
        // Keeps the screen on while playing only when a surface is attached. Passing null detaches
        // the video and lets the screen sleep.
        getPlayer().setScreenOnWhilePlaying(holder != null);
    }

    public int getVideoWidth() {
        return isLoaded() ? getPlayer().getVideoWidth() : 0;
    }

    public int getVideoHeight() {
        return isLoaded() ? getPlayer().getVideoHeight() : 0;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isLoaded() {
        return state != PlaybackState.Idle && state != PlaybackState.Preparing && state != PlaybackState.Error;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Started;
    }

    public boolean isSeeking() {
        return state == PlaybackState.Seeking;
    }

    public boolean isBuffering() {
        return buffering;
    }

    public boolean isVideoEnabled() {
        return videoEnabled;
    }

    public boolean isVideoRendering() {
        return videoRendering;
    }

    public boolean isPictureInPicture() {
        Activity activity = TheChurchApp.getCurrentActivity();
        // Picture-in-picture exists only from API 24, so older devices get false.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity != null && activity.isInPictureInPictureMode();
    }

    public boolean isLocalPlayback() {
        return !CastUtils.isRemotePlayback();
    }

    public boolean isLiveStream() {
        return isLoaded() && getPlayer().getDuration() <= 0;
    }

    public boolean isSeekable() {
        return isLoaded() && !isLiveStream();
    }

    public boolean isAudioVideoSwitchEnabled() {
        PlaylistItem item = getCurrentItem();
        return item != null && item.audioUrl != null && item.videoUrl != null;
    }

    public int getDurationMsec() {
        // Clamped at 0, so a live stream's non-positive duration reads as 0.
        return isLoaded() ? Math.max(0, getPlayer().getDuration()) : 0;
    }

    public int getPositionMsec() {
        return isLoaded() ? getPlayer().getCurrentPosition() : 0;
    }

    public float getPlaybackSpeed() {
        return playbackSpeed;
    }

    public void setPlaybackSpeed(float speed) {
        // The speed is always stored but reaches the player only while Started. Otherwise the next
        // start() applies it.
        playbackSpeed = speed;
        if (isPlaying()) {
            applyPlaybackSpeed();
        }
        notifyChange();
    }

    private void applyPlaybackSpeed() {
        // PlaybackParams needs API 23. On older devices the speed is stored but playback stays at
        // normal speed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getPlayer().setPlaybackParams(new PlaybackParams().setSpeed(playbackSpeed));
        }
    }

    public List<PlaylistItem> getPlaylist() {
        return playlist;
    }

    public List<PlaylistItem> getCurrentPlaylist() {
        return playlist;
    }

    public List<PlaylistItem> getFallbackPlaylist() {
        return fallbackPlaylist;
    }

    public int getPlaylistSize() {
        return playlist.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public int getPlaylistIndex() {
        return currentIndex;
    }

    public PlaylistItem getCurrentItem() {
        return currentIndex >= 0 && currentIndex < playlist.size() ? playlist.get(currentIndex) : null;
    }

    public boolean hasActiveItem() {
        return getCurrentItem() != null;
    }
}
