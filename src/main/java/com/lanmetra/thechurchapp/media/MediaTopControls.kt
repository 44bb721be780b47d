/*
 * Top bar of the media player that inflates its layout, attaches the cast route menu, and wires
 * the playlist, close and give buttons. On each call, updateState compares the MediaPlayer state
 * with the last one it saw to decide whether to rebind the give button and titles. It also toggles
 * the playlist button and refreshes the playlist sheet. The PlaylistSheet is created on the first
 * playlist tap and reused afterwards; release() clears listeners and releases it.
 */
package com.lanmetra.thechurchapp.media

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageButton
import androidx.appcompat.widget.ActionMenuView
import androidx.constraintlayout.widget.ConstraintLayout
import cast.CastUtils
import com.lanmetra.thechurchapp.TheChurchApp
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler
import com.lanmetra.thechurchapp.valleyfamilychurch.R
import com.lanmetra.util.PlaybackState
import com.lanmetra.util.ViewHelper

class MediaTopControls : ConstraintLayout {
    /**
     * Last state seen by updateState; it starts at Idle, so the first update always binds the give
     * button and titles.
     */
    private var playbackState = PlaybackState.Idle
    private var playlistDialog: PlaylistSheet? = null

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        commonInit()
    }

    private fun commonInit() {
        ViewHelper.inflateLayout(R.layout.media_top_controls, this, context)

        // In the layout editor only the layout is inflated; cast, listeners and state binding are
        // skipped.
        if (isInEditMode)
            return

        val actionMenuView = findViewById<ActionMenuView>(R.id.media_route_action_menu_view)
        CastUtils.attachMenu(actionMenuView.menu, context)

        findViewById<ImageButton>(R.id.media_playlist_button)?.setOnClickListener { view ->
            this@MediaTopControls.refreshPlaylistDialog()
            playlistDialog?.show()
        }

        findViewById<ImageButton>(R.id.media_close_button)?.setOnClickListener { view ->
            TheChurchApp.getCurrentActivity()?.finish()
        }

        updateState()
    }

    private fun bindGiveButton() {
        findViewById<ImageButton>(R.id.media_give_button)?.let {
            // Captured at binding time, so the listener navigates with the item that was active
            // then; a giveAction that is not a NavigationHandler is passed as null.
            val giveAction = MediaPlayer.getInstance()
                .currentItem?.activeMediaItem?.giveAction

            it.setOnClickListener { view ->
                NavigationHandler.navigate(
                    giveAction as? NavigationHandler,
                    TheChurchApp.getAppContext()
                )
            }

            ViewHelper.setVisible(
                it,
                giveAction != null && !MediaPlayer.getInstance().hideGiveButton
            )
        }
    }

    private fun refreshPlaylistDialog() {
        // Does nothing if the layout has no playlist button.
        findViewById<View>(R.id.media_playlist_button)?.let {
            if (playlistDialog != null) {
                playlistDialog!!.dismiss()
                playlistDialog!!.refresh()
            } else {
                playlistDialog = PlaylistSheet(context)
            }
        }
    }

    private fun bindTitles() {
        var title: String? = null
        var subtitle: String? = null

        MediaPlayer.getInstance().currentItem?.let {
            // Titles are only shown for video
            if (MediaPlayer.getInstance().isVideo) {
                title = it.title
                subtitle = it.subtitle
            }
        }

        ViewHelper.setText(findViewById(R.id.title), title, true)
        ViewHelper.setText(findViewById(R.id.subtitle), subtitle, true)
    }

    fun release() {
        findViewById<ImageButton>(R.id.media_playlist_button)?.setOnClickListener(null)

        playlistDialog?.release()
        playlistDialog = null

        findViewById<ImageButton>(R.id.media_give_button)?.setOnClickListener(null)
    }

    fun dismissDialog() {
        playlistDialog?.dismiss()
    }

    fun updateState() {
        val oldState = playbackState
        val newState = MediaPlayer.getInstance().state
        playbackState = newState

        // Rebinds when leaving Idle or when entering Preparing: Idle to Playing or Paused to
        // Preparing rebinds, while Playing to Paused does not.
        if (oldState == PlaybackState.Idle || newState == PlaybackState.Preparing) {
            bindGiveButton()
            bindTitles()
        }

        ViewHelper.setVisible(
            findViewById(R.id.media_playlist_button),
            MediaPlayer.getInstance().playlistSize > 1
        )

        playlistDialog?.refresh()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (isInEditMode)
            return
        // The sheet is only dismissed here; it is kept for reuse until release().
        playlistDialog?.dismiss()
    }
}
