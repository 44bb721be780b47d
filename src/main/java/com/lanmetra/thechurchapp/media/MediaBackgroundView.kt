/*
 * Shows the current MediaPlayer item's artwork, cropped to fill the view, behind audio playback.
 * update is called when the item may have changed and reloads only when it differs. loadArtwork
 * falls back to a plain shutter colour when there is no image or loading fails.
 */
package com.lanmetra.thechurchapp.media

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem
import com.lanmetra.thechurchapp.valleyfamilychurch.R
import com.lanmetra.util.ImageLoader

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
        // Compared by identity, so repeated calls for the same item object do no work.
        if (item === shownItem) return
        shownItem = item
        setImageDrawable(null)
        if (item != null) loadArtwork(item)
    }

    private fun loadArtwork(item: PlaylistItem) {
        val plain = ColorDrawable(ContextCompat.getColor(context, R.color.video_shutter))
        val requestManager = ImageLoader.with(context)
        val metrics = resources.displayMetrics
        // Before layout the view's size is 0, so the screen size is used to pick the image.
        val url = item.images?.getOptimalUrlString(
            if (width > 0) width else metrics.widthPixels,
            if (height > 0) height else metrics.heightPixels,
            null
        )
        if (url == null) {
            requestManager.clear(this)
            setImageDrawable(plain)
            return
        }
        ImageLoader.load(url, requestManager).placeholder(plain).error(plain).into(this)
    }
}
