/*
 * Builds a snapshot of the MediaPlayer singleton's current playback as a React Native WritableMap,
 * which MediaFragment sends to JavaScript as the event payload.
 */
package com.lanmetra.thechurchapp.media

import cast.CastUtils
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.lanmetra.util.PlaybackState

class MediaPlaybackParams {
    companion object {
        fun buildParams(): WritableMap {
            val mediaPlayer = MediaPlayer.getInstance()
            val playlistItem = mediaPlayer.currentItem
            val params = Arguments.createMap()

            var playId = playlistItem?.playTrackingData?.playId
            // During non-local playback the play id comes from CastUtils instead of the item's
            // tracking data; a missing id is sent as an empty string.
            if (!mediaPlayer.isLocalPlayback()) {
                playId = CastUtils.getPlayId()
            }

            params.putString("playId", playId ?: "")
            // Null here when there is no current item.
            params.putString("mediaItemShortCode", playlistItem?.activeMediaItemSapId)
            params.putString("customid", playlistItem?.activeMediaItemCustomId)
            params.putInt("durationMsec", mediaPlayer.durationMsec)
            params.putInt("positionMsec", mediaPlayer.positionMsec)
            params.putInt("playlistIndex", mediaPlayer.playlistIndex)
            params.putBoolean("isLiveStream", mediaPlayer.isLiveStream)
            // Derived from the state: Preparing maps to isLoading, and Seeking maps to isSeeking
            // below.
            params.putBoolean("isLoading", mediaPlayer.state == PlaybackState.Preparing)
            params.putBoolean("isPlaying", mediaPlayer.isPlaying)
            params.putBoolean("isSeekable", mediaPlayer.isSeekable)
            params.putBoolean("isSeeking", mediaPlayer.state == PlaybackState.Seeking)
            params.putBoolean("isBuffering", mediaPlayer.isBuffering)
            params.putBoolean("isVideo", mediaPlayer.isVideo)
            params.putBoolean("isAudioVideoSwitchEnabled", mediaPlayer.isAudioVideoSwitchEnabled)

            return params;
        }
    }
}
