package com.lanmetra.util

import android.view.View
import com.bumptech.glide.RequestManager

/** Loads a detail screen's poster into its content view. */
object PosterLoader {
    @JvmStatic
    fun load(requestManager: RequestManager, contentRootView: View?, width: Int, height: Int): Unit = TODO("#6")
}
