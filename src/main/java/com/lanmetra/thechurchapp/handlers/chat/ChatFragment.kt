/*
 * Shows the React-Native "Chat" component for a chat handler, hiding the main toolbar and kebab
 * menu and adding no menu items. The top bar keeps the superclass theme but clears its palette key
 * in favor of a white primary color and a black accent color.
 */
package com.lanmetra.thechurchapp.handlers.chat

import android.annotation.SuppressLint
import android.graphics.Color
import android.view.Menu
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandlerFragment
import com.lanmetra.util.ThemeApplier

class ChatFragment : ReactNativeHandlerFragment {

    private lateinit var chatHandler: ChatHandler

    override fun getReactMainComponentName() : String
        = "Chat"

    override fun addMenuItems(menu: Menu) {
    }

    override fun suppressMainToolbar(): Boolean {
        return true
    }

    override fun supportsKebabMenu(): Boolean {
        return false
    }

    override fun getThemeBuilderForTopBar(): ThemeApplier.Builder {
        return super.getThemeBuilderForTopBar()
                .setPaletteKey(null)
                .setPrimaryColor(Color.WHITE)
                .setPrimaryAccentColor(Color.BLACK)
    }

    @SuppressLint("ValidFragment")
    constructor(handler: NavigationHandler) : super(handler) {
        // The cast throws if the handler is not a ChatHandler, and the no-argument constructor
        // leaves chatHandler unset.
        chatHandler = this.handler as ChatHandler
    }
    constructor() : super()
}
