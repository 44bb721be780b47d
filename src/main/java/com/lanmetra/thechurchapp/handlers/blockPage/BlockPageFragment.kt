/*
 * Hosts the React Native "BlockPage" component for a BlockPageHandler. It themes the top bar and
 * background from the handler's top bar style, presentation style and theme string. Hidden or
 * transparent bars get a transparent primary color plus a light or dark accent. Other bars take
 * the whole light or dark palette. The background is transparent for modal pages, otherwise it is
 * the light or dark palette's primary color, falling back to the app palette. A hidden bar also
 * suppresses the main toolbar.
 */
package com.lanmetra.thechurchapp.handlers.blockPage

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler
import com.lanmetra.thechurchapp.handlers.common.PresentationStyle
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandlerFragment
import com.lanmetra.thechurchapp.handlers.common.TopBarStyle
import com.lanmetra.util.ApplicationInstance
import com.lanmetra.util.ColorUtils
import com.lanmetra.util.ThemeApplier

class BlockPageFragment : ReactNativeHandlerFragment {

    /**
     * Typed view of the base handler. It stays null when built with the no-arg constructor, which
     * is why every use goes through a safe call.
     */
    private var blockPageHandler: BlockPageHandler? = null

    constructor() : super()

    @SuppressLint("ValidFragment")
    constructor(handler: NavigationHandler) : super(handler) {
        // The cast throws if the handler passed in is not a BlockPageHandler.
        blockPageHandler = this.handler as BlockPageHandler
    }

    override fun getThemeBuilderForTopBar(): ThemeApplier.Builder {
        var builder = super.getThemeBuilderForTopBar()
        // A missing handler counts as DEFAULT, which takes the palette branch below.
        val topBarStyle = blockPageHandler?.topBarStyle ?: TopBarStyle.DEFAULT
        val theme = blockPageHandler?.theme
        if (topBarStyle == TopBarStyle.HIDDEN || topBarStyle == TopBarStyle.TRANSPARENT) {
            builder = builder.setPrimaryColor(Color.TRANSPARENT)
            // A theme other than "light" or "dark", including null, keeps the inherited accent
            // color.
            if (theme == "light") {
                builder = builder.setPrimaryAccentColor(DisplayOptions.lightThemePalette.primaryAccentColor)
            } else if (theme == "dark") {
                builder = builder.setPrimaryAccentColor(DisplayOptions.darkThemePalette.primaryAccentColor)
            }
        } else {
            // For example, theme "dark" with a DEFAULT bar clears both colors so that the dark
            // palette supplies them. An unknown theme leaves the builder untouched.
            if (theme == "light") {
                builder = builder.setPrimaryColor(null)
                        .setPrimaryAccentColor(null)
                        .setPalette(DisplayOptions.lightThemePalette)
            } else if (theme == "dark") {
                builder = builder.setPrimaryColor(null)
                        .setPrimaryAccentColor(null)
                        .setPalette(DisplayOptions.darkThemePalette)
            }
        }
        return builder
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val containerView = super.onCreateView(inflater, container, savedInstanceState)

        var backgroundColor = ColorUtils.parseColor(ApplicationInstance.getThemePalette().primary)
        // MODAL is checked before the theme, so a modal page with theme "dark" still gets a
        // transparent background.
        if (blockPageHandler?.presentationStyle === PresentationStyle.MODAL) {
            backgroundColor = Color.TRANSPARENT
        } else {
            if (blockPageHandler?.theme == "light") {
                backgroundColor = DisplayOptions.lightThemePalette.primaryColor
            } else if (blockPageHandler?.theme == "dark") {
                backgroundColor = DisplayOptions.darkThemePalette.primaryColor
            }
        }

        containerView?.setBackgroundColor(backgroundColor)
        return containerView
    }

    override fun suppressMainToolbar(): Boolean {
        // Only HIDDEN suppresses the toolbar. A transparent bar still shows it.
        return blockPageHandler?.topBarStyle === TopBarStyle.HIDDEN
    }

    override fun getReactMainComponentName(): String {
        return "BlockPage"
    }

}
