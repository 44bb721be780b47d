/*
 * Hosts the React Native component named "Bible" in a fragment built from a navigation handler.
 * When that handler's top bar style is transparent, the top bar builder inherited from the
 * superclass has its primary and accent colors cleared and uses the "theme" palette key. For any
 * other style the builder is returned unchanged. The created view is filled with the app theme
 * palette's primary color.
 */
package com.lanmetra.thechurchapp.handlers.bible

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandlerFragment
import com.lanmetra.thechurchapp.handlers.common.TopBarStyle
import com.lanmetra.util.ApplicationInstance
import com.lanmetra.util.ColorUtils
import com.lanmetra.util.ThemeApplier

class BibleFragment : ReactNativeHandlerFragment {
    constructor() : super()

    @SuppressLint("ValidFragment")
    constructor(handler: NavigationHandler) : super(handler)

    override fun getThemeBuilderForTopBar(): ThemeApplier.Builder {
        val builder = super.getThemeBuilderForTopBar()
        // If handler is null, the safe call yields null, which is not TRANSPARENT, so the
        // inherited builder is returned as is.
        return if (handler?.topBarStyle == TopBarStyle.TRANSPARENT) {
            builder.setPrimaryColor(null)
                    .setPrimaryAccentColor(null)
                    .setPaletteKey("theme")
        } else {
            builder
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val containerView = super.onCreateView(inflater, container, savedInstanceState)
        // The palette stores the color as a string, so it is parsed before it is applied.
        containerView?.setBackgroundColor(ColorUtils.parseColor(ApplicationInstance.getThemePalette().primary))
        return containerView
    }

    override fun getReactMainComponentName(): String {
        return "Bible"
    }
}
