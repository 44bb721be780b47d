/*
 * Shows the shared player's current title in 20sp text above its subtitle in 15sp text, both white
 * and centred in a vertical column. The text is filled only when update() is called.
 */
package com.lanmetra.thechurchapp.media

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.lanmetra.util.ViewHelper

/**
 * Title and subtitle of the current item, shown over the artwork during audio playback.
 */
class MediaInfoView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    /**
     * Property initializers run in declaration order, so the title is added as the first child and
     * the subtitle as the second.
     */
    private val titleView = addText(20f)
    private val subtitleView = addText(15f)

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
    }

    private fun addText(sizeSp: Float): TextView {
        val view = TextView(context)
        view.gravity = Gravity.CENTER
        view.setTextColor(Color.WHITE)
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp)
        addView(view, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        return view
    }

    fun update() {
        val item = MediaPlayer.getInstance().currentItem
        ViewHelper.setText(titleView, item?.title, true)
        ViewHelper.setText(subtitleView, item?.subtitle, true)
    }
}
