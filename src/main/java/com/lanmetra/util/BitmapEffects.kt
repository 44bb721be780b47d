package com.lanmetra.util

import android.graphics.Bitmap

/** Effects applied to loaded bitmaps before the app keeps them. */
object BitmapEffects {
    /** Turns a loaded bitmap into a software ARGB_8888 copy the app can keep and draw after the loader reuses its own. */
    object Transform {
        @JvmStatic
        fun apply(bitmap: Bitmap): Bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false) ?: bitmap
    }
}
