package com.lanmetra.thechurchapp.media

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem

/**
 * Artwork of the current item, shown behind audio playback.
 */
class MediaBackgroundView(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs) {
    private var shownItem: PlaylistItem? = null

    init {
        scaleType = ScaleType.CENTER_CROP
    }

    fun update() {
        val item = MediaPlayer.getInstance().currentItem
        if (item === shownItem) return
        shownItem = item
        setImageDrawable(null)
        if (item != null) loadArtwork(item)
    }

    private fun loadArtwork(item: PlaylistItem): Unit = TODO("#7")
}
