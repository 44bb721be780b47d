package com.lanmetra.widgets

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * Single-line title whose overflowing end fades out instead of being cut off.
 */
class FadingTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {
    init {
        isSingleLine = true
        // The ellipsis is switched off, or it would cut the line where the fading edge should
        // show.
        ellipsize = null
        isHorizontalFadingEdgeEnabled = true
    }

    fun setForegroundColor(color: Int) {
        setTextColor(color)
    }
}
