package com.lanmetra.util

import android.graphics.drawable.Drawable
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable

/**
 * An activity that hosts the action bar: its title, home icon and the drawer arrow that ThemeApplier recolours.
 */
interface ActionBarHost {
    /**
     * Both drawables are nullable, so users of this interface must handle a host without them.
     */
    val navigationIcon: Drawable?
    val drawerArrow: DrawerArrowDrawable?
    fun setDrawerArrow(item: DrawerArrowDrawable?)
    fun setIcon(icon: Drawable?)
    fun setActionBarTitle(title: String)
}
