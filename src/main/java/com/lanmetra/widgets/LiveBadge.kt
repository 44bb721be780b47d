/*
 * Badge with a dot, a label and a button; tapping the button moves the shared MediaPlayer to the
 * live point and starts playback. The constructors inflate the layout and bind the views. Detach
 * clears the listener and view references, and the next attach binds them again. setActive
 * switches the dot tint and the text color between a red active look and a faded white inactive
 * look, and leaves views alone while they are unbound.
 */
package com.lanmetra.widgets

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.lanmetra.thechurchapp.media.MediaPlayer
import com.lanmetra.thechurchapp.valleyfamilychurch.R
import com.lanmetra.util.ColorUtils
import com.lanmetra.util.ViewHelper

class LiveBadge : ConstraintLayout {
    private var dot: View? = null
    private var textView: TextView? = null
    private var button: Button? = null
    /**
     * The inactive dot and label use the same faded white.
     */
    private val defaultDotColor = ColorUtils.withAlpha(Color.WHITE, 0.8f)
    private val defaultTextColor = ColorUtils.withAlpha(Color.WHITE, 0.8f)
    private val activeDotColor = ColorUtils.parseColor("#FF424F")
    private val activeTextColor = Color.WHITE

    constructor(context: Context) : super(context) {
        commonInit()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        commonInit()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        commonInit()
    }

    private fun commonInit() {
        ViewHelper.inflate(R.layout.live_badge, this, context)
        bindViews()
    }

    private fun bindViews() {
        button = findViewById<Button>(R.id.button)
        dot = findViewById<View>(R.id.dot)
        textView = findViewById<TextView>(R.id.textView)

        // Seeking before play makes playback start at the live position rather than at the old
        // one.
        button?.setOnClickListener {
            MediaPlayer.getInstance().seekToLive()
            MediaPlayer.getInstance().play()
        }
    }

    /**
     * Looks the views up again and restores the tap when the badge is attached after a detach.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // A null button marks that detach dropped the views; on the first attach after
        // construction the button is still set and nothing is rebound.
        if (button == null) bindViews()
    }

    /**
     * Drops the listener and view references on detach; setActive does nothing until the badge is
     * attached again.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        // The listener is removed before the reference is dropped, so the detached view stops
        // pointing at the player code.
        button?.setOnClickListener(null)
        button = null
        dot = null
        textView = null
    }

    fun setActive(isActive: Boolean) {
        if (isActive) {
            // tintView receives the dot reference, which may be null.
            ViewHelper.tintView(dot, activeDotColor)
            textView?.setTextColor(activeTextColor)
        } else {
            ViewHelper.tintView(dot, defaultDotColor)
            textView?.setTextColor(defaultTextColor)
        }
    }
}
