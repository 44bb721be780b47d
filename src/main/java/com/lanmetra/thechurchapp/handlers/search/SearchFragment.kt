/*
 * Shows the React Native "Search" component for a SearchHandler, with both app bars using the
 * light theme palette and with no main toolbar, menu items or kebab menu.
 */
package com.lanmetra.thechurchapp.handlers.search

import android.annotation.SuppressLint
import android.view.Menu
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandlerFragment
import com.lanmetra.util.ThemeApplier

class SearchFragment : ReactNativeHandlerFragment {
    private var searchHandler: SearchHandler? = null

    constructor() : super()

    @SuppressLint("ValidFragment")
    constructor(handler: NavigationHandler) : super(handler) {
        // Only valid for a SearchHandler; any other handler type throws a ClassCastException here.
        searchHandler = this.handler as SearchHandler
    }

    override fun getThemeBuilderForBottomBar(): ThemeApplier.Builder {
        // Clears the primary and accent colours and applies the light palette; the top bar gets
        // the same setup.
        return super.getThemeBuilderForBottomBar()
            .setPrimaryColor(null)
            .setPrimaryAccentColor(null)
            .setPalette(DisplayOptions.getLightThemePalette())
    }

    override fun getThemeBuilderForTopBar(): ThemeApplier.Builder {
        return super.getThemeBuilderForTopBar()
            .setPrimaryColor(null)
            .setPrimaryAccentColor(null)
            .setPalette(DisplayOptions.getLightThemePalette())
    }

    override fun addMenuItems(menu: Menu) {}

    override fun getReactMainComponentName(): String {
        // Name of the React Native component this fragment mounts.
        return "Search"
    }

    override fun suppressMainToolbar(): Boolean {
        return true
    }

    override fun supportsKebabMenu(): Boolean {
        return false
    }
}
