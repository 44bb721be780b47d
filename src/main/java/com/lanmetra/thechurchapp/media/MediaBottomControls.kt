/*
 * Bottom player bar built in code: play/pause, elapsed time, slider, duration, live badge and
 * speed button, all read from the MediaPlayer singleton. updateState refreshes every child and,
 * while playing and attached to a window, schedules itself again one second later through ticker.
 * Detaching cancels the pending tick and closes the speed sheet.
 */
package com.lanmetra.thechurchapp.media

import android.content.Context
import android.graphics.Color
import android.text.format.DateUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import com.lanmetra.util.StringComparer
import com.lanmetra.util.ViewHelper
import com.lanmetra.widgets.LiveBadge

/**
 * Play/pause, position slider with times, live badge and speed button under the player. While
 * playing, the position is refreshed every second.
 */
class MediaBottomControls(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private val playButton = ImageButton(context)
    private val positionText = TextView(context)
    private val seekBar = SeekBar(context)
    private val durationText = TextView(context)
    private val liveBadge = LiveBadge(context)
    private val speedButton = Button(context)
    private var speedSheet: SpeedSheet? = null
    /**
     * True while the user drags the slider, so ticks do not move it back to the player's position.
     */
    private var tracking = false
    private val ticker = Runnable { updateState() }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        playButton.setBackgroundColor(Color.TRANSPARENT)
        positionText.setTextColor(Color.WHITE)
        durationText.setTextColor(Color.WHITE)
        addView(playButton)
        addView(positionText)
        addView(seekBar, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(durationText)
        addView(liveBadge)
        addView(speedButton)
        // Listeners and player access are skipped in the layout editor.
        if (!isInEditMode) {
            playButton.setOnClickListener { MediaPlayer.getInstance().togglePlayPause() }
            speedButton.setOnClickListener {
                // The speed sheet is created on first tap and reused after.
                val sheet = speedSheet ?: SpeedSheet(context).also { speedSheet = it }
                sheet.show()
            }
            seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                    // Progress is in milliseconds, and formatElapsedTime takes seconds: 125000 ms
                    // is shown as 125 seconds.
                    if (fromUser) positionText.text = DateUtils.formatElapsedTime(progress / 1000L)
                }

                override fun onStartTrackingTouch(bar: SeekBar) {
                    tracking = true
                }

                override fun onStopTrackingTouch(bar: SeekBar) {
                    tracking = false
                    // The player seeks only once the drag ends, not on every change.
                    MediaPlayer.getInstance().seekTo(bar.progress)
                }
            })
            updateState()
        }
    }

    fun updateState() {
        val player = MediaPlayer.getInstance()
        val live = player.isLiveStream
        playButton.setImageResource(if (player.isPlaying) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play)
        // A live stream has no position, so time, slider and speed give way to the live badge.
        for (view in arrayOf<View>(positionText, seekBar, durationText, speedButton)) {
            ViewHelper.setVisible(view, !live)
        }
        ViewHelper.setVisible(liveBadge, live)
        liveBadge.setActive(player.isPlaying)
        if (!tracking) {
            seekBar.max = player.durationMsec
            seekBar.progress = player.positionMsec
            positionText.text = DateUtils.formatElapsedTime(player.positionMsec / 1000L)
        }
        durationText.text = DateUtils.formatElapsedTime(player.durationMsec / 1000L)
        speedButton.text = StringComparer.formatSpeed(player.playbackSpeed)
        // Removing first keeps at most one tick pending however often updateState is called.
        removeCallbacks(ticker)
        if (player.isPlaying && isAttachedToWindow) postDelayed(ticker, 1000)
    }

    fun dismissDialog() {
        speedSheet?.dismiss()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Restarts the one-second tick that detaching stopped.
        if (!isInEditMode) updateState()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        removeCallbacks(ticker)
        dismissDialog()
    }
}
