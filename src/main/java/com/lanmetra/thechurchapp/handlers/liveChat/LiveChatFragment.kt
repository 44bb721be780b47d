/*
 * Shows the React Native "LiveChat" component for a LiveChatHandler, with both app bars set to
 * black and with no main toolbar, menu items or kebab menu.
 */
package com.lanmetra.thechurchapp.handlers.liveChat

import android.annotation.SuppressLint
import android.graphics.Color
import android.view.Menu
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandlerFragment
import com.lanmetra.util.ThemeApplier

class LiveChatFragment : ReactNativeHandlerFragment {
    private var liveChatHandler: LiveChatHandler? = null

    constructor() : super()

    @SuppressLint("ValidFragment")
    constructor(handler: NavigationHandler) : super(handler) {
        // Only valid for a LiveChatHandler; any other handler type throws a ClassCastException
        // here.
        liveChatHandler = this.handler as LiveChatHandler
    }

    override fun getThemeBuilderForBottomBar(): ThemeApplier.Builder {
        // Clears the palette key, then sets both primary and accent colours to black; the top bar
        // below gets the same setup.
        val builder = super.getThemeBuilderForBottomBar().setPaletteKey(null)
        return builder.setPrimaryColor(Color.BLACK).setPrimaryAccentColor(Color.BLACK)
    }

    override fun getThemeBuilderForTopBar(): ThemeApplier.Builder {
        val builder = super.getThemeBuilderForTopBar().setPaletteKey(null)
        return builder.setPrimaryColor(Color.BLACK).setPrimaryAccentColor(Color.BLACK)
    }

    override fun addMenuItems(menu: Menu) {}

    override fun getReactMainComponentName(): String {
        return "LiveChat"
    }

    /**
     * Hides the main toolbar while this fragment is shown.
     */
    override fun suppressMainToolbar(): Boolean {
        return true
    }

    override fun supportsKebabMenu(): Boolean {
        return false
    }
}
