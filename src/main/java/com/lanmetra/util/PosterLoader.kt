package com.lanmetra.util

import android.view.View
import android.widget.ImageView
import com.bumptech.glide.RequestManager
import com.lanmetra.thechurchapp.valleyfamilychurch.R

/** Readies a detail screen's poster artwork for its next load: the old image is dropped and the view takes the poster size. */
object PosterLoader {
    @JvmStatic
    fun load(requestManager: RequestManager, contentRootView: View?, width: Int, height: Int) {
        // Nothing is done without a root view holding detail_artwork.
        val artwork = contentRootView?.findViewById<ImageView>(R.id.detail_artwork) ?: return
        // Cancels a pending load so its image cannot land after the view has been emptied.
        requestManager.clear(artwork)
        artwork.setImageDrawable(null)
        artwork.layoutParams?.let {
            it.width = width
            it.height = height
            // Assigning the params again makes the view lay out at the new size.
            artwork.layoutParams = it
        }
    }
}
