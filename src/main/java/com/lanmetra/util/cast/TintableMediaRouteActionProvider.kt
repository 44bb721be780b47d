package com.lanmetra.util.cast

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Color
import android.view.ContextThemeWrapper
import androidx.core.graphics.drawable.DrawableCompat
import androidx.mediarouter.app.MediaRouteButton
import androidx.mediarouter.app.MediaRouteActionProvider
import com.lanmetra.thechurchapp.valleyfamilychurch.R

/**
 * The default MediaRouteActionProvider does not support easily changing the colors of the cast button.
 * This class injects the required code to make this functionality work.
 */
class TintableMediaRouteActionProvider(context: Context) : MediaRouteActionProvider(context) {
    /**
     * Opaque white until a caller sets another color; applies only to buttons
     * tinted after the change.
     */
    var foregroundColor: Int = Color.WHITE

    /**
     * Re-tints on every fetch so a color set after the button was created still reaches it.
     */
    override fun getMediaRouteButton(): MediaRouteButton? {
        val button = super.getMediaRouteButton()
        applyColor(button)
        return button
    }

    override fun onCreateMediaRouteButton(): MediaRouteButton {
        val button = super.onCreateMediaRouteButton()
        applyColor(button)
        return button
    }

    fun applyColor(button: MediaRouteButton?) {
        if (button == null) return

        // Resolves the remote indicator from the media router theme, so each call builds a fresh
        // drawable instead of re-tinting the button's current one.
        val themed = ContextThemeWrapper(context, R.style.Theme_MediaRouter)
        val styledAttributes: TypedArray = themed.obtainStyledAttributes(
            null, androidx.mediarouter.R.styleable.MediaRouteButton,
            R.attr.mediaRouteButtonStyle, 0
        )
        val remoteIndicatorDrawable = styledAttributes.getDrawable(androidx.mediarouter.R.styleable.MediaRouteButton_externalRouteEnabledDrawable)
        styledAttributes.recycle()
        
        if (remoteIndicatorDrawable != null) {
            // mutate() keeps the tint from spreading to other users of the same cached drawable
            // state.
            val tintedDrawable = remoteIndicatorDrawable.mutate()
            DrawableCompat.setTint(tintedDrawable, foregroundColor)
            button.setRemoteIndicatorDrawable(tintedDrawable)
        }
    }
}
