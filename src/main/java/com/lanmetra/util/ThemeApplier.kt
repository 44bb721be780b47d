/*
 * Colors app chrome from a ColorPalette: menus, toolbars, app bars, bottom navigation, action
 * modes and, when a gravity is set, a system bar. Callers configure a Builder and call apply,
 * which creates a fresh ThemeApplier, copies the settings into it, chooses a palette and runs
 * applyToTarget once. applyToTarget picks a tint method from the runtime type of the target, then
 * handles system bars. TOP gravity drives the status bar and the top_bar_background view, and
 * BOTTOM drives the navigation bar. Without a palette nothing changes, and without a window the
 * action mode and system bar steps are skipped.
 */
package com.lanmetra.util

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.Gravity
import android.view.Menu
import android.view.View
import android.view.Window
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.ImageView
import androidx.appcompat.view.ActionMode
import androidx.appcompat.widget.ActionBarContextView
import androidx.appcompat.widget.Toolbar
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.MenuItemCompat
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.lanmetra.thechurchapp.BaseActivity
import com.lanmetra.thechurchapp.dataObjects.ColorPalette
import com.lanmetra.thechurchapp.valleyfamilychurch.R
import com.lanmetra.util.cast.TintableMediaRouteActionProvider
import com.lanmetra.widgets.DrawableIconWithBadge
import com.lanmetra.widgets.FadingTextView

class ThemeApplier {
    /**
     * Required: every tint path returns early while this is null.
     */
    private var palette: ColorPalette? = null
    /**
     * Defaults to 0, which equals Gravity.NO_GRAVITY; only TOP and BOTTOM lead to system bar
     * changes.
     */
    private var gravity = 0
    /**
     * Only Menu, Toolbar, AppBarLayout, BottomNavigationView and ActionMode targets are tinted,
     * and any other object is ignored.
     */
    private var target: Any? = null
    private var animateColorChange = false
    /**
     * Used to find top_bar_background when it is a BaseActivity, to recolor icons when it is an
     * ActionBarHost, and to set the task description when it is an Activity.
     */
    private var context: Context? = null
    /**
     * tintActionMode and applySystemBars do nothing while this is null.
     */
    private var window: Window? = null

    fun setGravity(gravity: Int) {
        this.gravity = gravity
    }

    fun setAnimateColorChange(animate: Boolean) {
        animateColorChange = animate
    }

    fun setContext(context: Context?) {
        this.context = context
    }

    fun setPalette(palette: ColorPalette?) {
        this.palette = palette
    }

    fun setTarget(target: Any?) {
        this.target = target
    }

    fun setWindow(window: Window?) {
        this.window = window
    }

    /**
     * Called only by Builder.apply, after every setter. A null palette stops all work, including
     * system bars, while a target of an unhandled type still lets the system bars be styled.
     */
    private fun applyToTarget() {
        if (palette == null) return

        if (target is Menu) {
            tintMenu((target as Menu))
        } else if (target is Toolbar) {
            tintToolbar((target as Toolbar))
        } else if (target is AppBarLayout) {
            tintAppBar((target as AppBarLayout))
        } else if (target is BottomNavigationView) {
            tintBottomNavigation((target as BottomNavigationView))
        } else if (target is ActionMode) {
            tintActionMode((target as ActionMode))
        }

        // System bars are touched only when a gravity was given; NO_GRAVITY means the target alone is
        // tinted.
        if (gravity != Gravity.NO_GRAVITY) {
            applySystemBars()
        }
    }

    /**
     * Each item icon is tinted with the primary accent. Badge icons also receive the primary
     * color, and media route providers receive the accent as their foreground. Used for toolbar
     * menus and action mode menus.
     */
    private fun tintMenu(menu: Menu) {
        val palette = palette ?: return
        val primaryAccentColor = palette.primaryAccentColor

        for (i in 0 until menu.size()) {
            val item = menu.getItem(i)
            if (item?.icon is DrawableIconWithBadge) {
                val icon = item.icon as DrawableIconWithBadge
                icon.setAccentColor(palette.primaryAccentColor)
                icon.setPrimaryColor(palette.primaryColor)
            }
            MenuItemCompat.setIconTintList(item, ColorStateList.valueOf(primaryAccentColor))

            val provider = MenuItemCompat.getActionProvider(item)
            if (provider is TintableMediaRouteActionProvider) {
                provider.foregroundColor = primaryAccentColor
            }
        }
    }

    private fun tintToolbar(toolbar: Toolbar) {
        val palette = palette ?: return
        val primaryColor = palette.primaryColor

        val baseActivity = if (context is BaseActivity) context as BaseActivity? else null
        val backgroundView = baseActivity?.findViewById<View?>(R.id.top_bar_background)
        // With TOP gravity and a top_bar_background view, the color moves to that view and the
        // toolbar turns transparent so the view shows through. Otherwise the toolbar itself is
        // painted.
        if (gravity == Gravity.TOP && backgroundView != null) {
            toolbar.setBackgroundColor(Color.TRANSPARENT)

            if (animateColorChange) {
                // The animation starts from the view's current plain color, or from transparent
                // when its background is not a ColorDrawable, and runs for 300 ms to the primary
                // color.
                val from = if (backgroundView.getBackground() is ColorDrawable)
                    (backgroundView.getBackground() as ColorDrawable).color
                else
                    Color.TRANSPARENT
                val animation = ValueAnimator.ofObject(ArgbEvaluator(), from, primaryColor)
                animation.setDuration(300)
                animation.addUpdateListener(ValueAnimator.AnimatorUpdateListener { animator: ValueAnimator? ->
                    updateBackgroundColor(backgroundView, animator)
                })
                animation.start()
            } else {
                backgroundView.setBackgroundColor(primaryColor)
            }
        } else {
            toolbar.setBackgroundColor(primaryColor)
        }
        tintToolbarContent(toolbar)
    }

    private fun tintAppBar(appBar: AppBarLayout) {
        val palette = palette ?: return
        val primaryColor = palette.primaryColor
        // The app bar must contain a collapsing_toolbar view; if it is missing, this cast throws.
        val layout = appBar.findViewById<View?>(R.id.collapsing_toolbar) as CollapsingToolbarLayout
        // A primary color of 0 (transparent) removes the scrim instead of setting a transparent
        // one.
        if (primaryColor != 0) {
            layout.setContentScrimColor(primaryColor)
        } else {
            layout.setContentScrim(null)
        }
        appBar.setBackgroundColor(primaryColor)

        // Only the toolbar content is tinted here, not its background, because the app bar carries
        // the color.
        val toolbar = appBar.findViewById<Toolbar?>(R.id.toolbar)
        if (toolbar != null) {
            tintToolbarContent(toolbar)
        }
    }

    private fun tintBottomNavigation(bottomNavigationView: BottomNavigationView) {
        val palette = palette ?: return
        val primaryColor = palette.primaryColor
        val primaryAccent = palette.primaryAccentColor
        val secondaryAccent = palette.secondaryAccentColor

        // Create ColorStateList for selected and unselected states.
        val colorStateList = ColorStateList(
            arrayOf<IntArray?>(
                intArrayOf(android.R.attr.state_checked),
                intArrayOf(-android.R.attr.state_checked)
            ),
            intArrayOf(
                primaryAccent,
                secondaryAccent
            )
        )

        // Checked items get the primary accent and all others the secondary accent. The state list
        // is matched in order, and the negated attribute means "not checked".
        bottomNavigationView.setItemIconTintList(colorStateList)
        bottomNavigationView.setItemTextColor(colorStateList)
        bottomNavigationView.setBackgroundColor(primaryColor)
    }

    /**
     * The menu and custom title are tinted before action_mode_bar is looked up in the decor view,
     * so they are colored even when that bar is missing.
     */
    private fun tintActionMode(actionMode: ActionMode) {
        val palette = palette
        val window = window
        if (palette == null || window == null) return

        val primaryColor = palette.primaryColor
        val accentColor = palette.primaryAccentColor

        tintMenu(actionMode.menu)

        if (actionMode.customView is FadingTextView) {
            (actionMode.customView as FadingTextView).setForegroundColor(accentColor)
        }

        val actionModeBar = window.getDecorView()
            .findViewById<ActionBarContextView?>(R.id.action_mode_bar)
        if (actionModeBar == null) return

        actionModeBar.setBackgroundColor(primaryColor)

        val closeBtn = actionModeBar.findViewById<ImageView?>(R.id.action_mode_close_button)
        if (closeBtn != null) {
            val icon = closeBtn.getDrawable()
            if (icon != null) {
                // mutate keeps the tint from reaching other users of the same drawable, and the
                // tinted copy is set back on the button.
                val newIcon = icon.mutate()
                DrawableCompat.setTint(newIcon, accentColor)
                closeBtn.setImageDrawable(newIcon)
            }
        }
    }

    /**
     * Colors the title, menu items, overflow icon and, for top bars, the navigation icons with the
     * primary accent; backgrounds are left to the callers.
     */
    private fun tintToolbarContent(toolbar: Toolbar) {
        val palette = palette ?: return
        val accentColor = palette.primaryAccentColor

        val titleView = toolbar.findViewById<FadingTextView?>(R.id.actionbar_title)
        if (titleView != null) {
            titleView.setForegroundColor(accentColor)
        }

        if (toolbar.getMenu() != null) {
            tintMenu((toolbar.getMenu()))
        }

        val overflow = toolbar.getOverflowIcon()
        if (overflow != null) {
            // The icon is mutated before tinting, as with the action mode close button, and set
            // back so the toolbar shows the tinted copy.
            val newIcon = overflow.mutate()
            DrawableCompat.setTint(newIcon, accentColor)
            toolbar.setOverflowIcon(newIcon)
        }

        // The drawer arrow and back icon are recolored only for top-gravity bars hosted by an
        // ActionBarHost.
        if (gravity == Gravity.TOP && context is ActionBarHost) {
            val actionBarHost = context as ActionBarHost

            val drawerArrow = actionBarHost.drawerArrow
            if (drawerArrow != null) {
                drawerArrow.color = accentColor
                // The arrow is handed back to the host after its color changes.
                actionBarHost.setDrawerArrow(drawerArrow)
            }

            val backButtonIcon = actionBarHost.navigationIcon
            if (backButtonIcon != null) {
                val newIcon = backButtonIcon.mutate()
                DrawableCompat.setTint(newIcon, accentColor)
                actionBarHost.setIcon(newIcon)
            }
        }
    }

    private fun applySystemBars() {
        val palette = palette
        val window = window
        if (palette == null || window == null) return

        val primaryColor = palette.primaryColor
        // Computed once and used by both the TOP and BOTTOM branches.
        val isLightColor = ColorUtils.isLightColor(primaryColor, Color.WHITE)

        if (gravity == Gravity.TOP) {
            // A transparent primary color takes the same path as a light one.
            val useLightIcons =
                isLightColor || primaryColor == Color.TRANSPARENT

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val controller = window.getDecorView().getWindowInsetsController()
                // setSystemBarsAppearance changes only the bits in its mask. A value of 0 clears
                // APPEARANCE_LIGHT_STATUS_BARS, and a value equal to the mask sets it.
                if (useLightIcons) {
                    controller?.setSystemBarsAppearance(
                        0,
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                    )
                } else {
                    controller?.setSystemBarsAppearance(
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                    )
                }
            } else {
                // Below Android 12 the same choice clears or sets SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                // in the decor view's flags, keeping all other bits.
                var flags = window.getDecorView().getSystemUiVisibility()
                flags = if (useLightIcons) (flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv())
                else (flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
                window.getDecorView().setSystemUiVisibility(flags)
            }

            val backgroundView = if (context is BaseActivity)
                (context as BaseActivity).findViewById<View?>(R.id.top_bar_background)
            else
                null

            // When top_bar_background exists it carries the color (see tintToolbar), so the status
            // bar is made transparent to let it show.
            if (backgroundView != null) {
                window.setStatusBarColor(Color.TRANSPARENT)
            } else {
                window.setStatusBarColor(primaryColor)
            }

            // Clearing translucent status and adding FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS let the
            // window draw the status bar color set above.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            }
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

            // The window background becomes white for any nonzero primary color and is removed
            // when the color is 0.
            window.setBackgroundDrawable(if (primaryColor != 0) ColorDrawable(Color.WHITE) else null)

            val activity = context as? Activity
            if (activity != null) {
                // From Android 9 the constructor taking an icon resource id is used, with 0; older
                // versions use the Bitmap form, with null. Both pass the primary color as the task
                // color.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    activity.setTaskDescription(
                        ActivityManager.TaskDescription("Example App", 0, primaryColor)
                    )
                } else {
                    @Suppress("DEPRECATION")
                    activity.setTaskDescription(
                        ActivityManager.TaskDescription("Example App", null, primaryColor)
                    )
                }
            }
        } else if (gravity == Gravity.BOTTOM) {
            // Navigation bar styling needs Android 8 or later; on older versions BOTTOM gravity
            // changes nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                window.setNavigationBarColor(primaryColor)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    val controller = window.getDecorView().getWindowInsetsController()
                        ?: return
                    // Follows the same mask rule as the status bar, applied to the navigation bar
                    // flag and driven by isLightColor alone.
                    if (isLightColor) {
                        controller.setSystemBarsAppearance(
                            0,
                            WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
                        )
                    } else {
                        controller.setSystemBarsAppearance(
                            WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
                            WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
                        )
                    }
                } else {
                    var flags = window.getDecorView().getSystemUiVisibility()
                    flags = if (isLightColor) (flags and View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR.inv())
                    else (flags or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR)
                    window.getDecorView().setSystemUiVisibility(flags)
                }
            }
        }
    }

    /**
     * Collects settings through chained setters. apply leaves the builder unchanged and builds a
     * new ThemeApplier each time it is called.
     */
    class Builder(private var context: Context?) {
        private var palette: ColorPalette? = null
        /**
         * Used only when no explicit palette is set; it is looked up in the application instance's
         * display options.
         */
        private var paletteKey: String? = null
        /**
         * primaryColor and primaryAccentColor build a palette only when both are set and neither
         * palette nor paletteKey is.
         */
        private var primaryColor: Int? = null
        private var primaryAccentColor: Int? = null
        private var target: Any? = null
        private var gravity = 0
        private var animate = false
        private var window: Window? = null

        fun setGravity(gravity: Int): Builder {
            this.gravity = gravity
            return this
        }

        fun setAnimate(animate: Boolean): Builder {
            this.animate = animate
            return this
        }

        /**
         * Palette precedence is the explicit palette, then paletteKey, then the two colors. If a
         * key resolves to nothing, or only one color is given, the palette stays null and
         * applyToTarget returns without changing anything. For example, calling setPrimaryColor
         * alone has no effect.
         */
        fun apply() {
            val applier = ThemeApplier()
            applier.setAnimateColorChange(animate)
            applier.setContext(context)
            applier.setGravity(gravity)
            applier.setTarget(target)
            applier.setWindow(resolveWindow())

            if (palette != null) {
                applier.setPalette(palette)
            } else if (paletteKey != null) {
                val colorPalette = resolvePalette()
                applier.setPalette(colorPalette)
            } else if (primaryColor != null && primaryAccentColor != null) {
                val newPalette = ColorPalette()
                // Colors go into the new palette as hex strings through ColorUtils.toHex.
                newPalette.primary = ColorUtils.toHex(primaryColor!!)
                newPalette.primaryAccent = ColorUtils.toHex(primaryAccentColor!!)
                applier.setPalette(newPalette)
            }

            applier.applyToTarget()
        }

        fun setPrimaryColor(primaryColor: Int?): Builder {
            this.primaryColor = primaryColor
            return this
        }

        fun setPrimaryAccentColor(primaryAccentColor: Int?): Builder {
            this.primaryAccentColor = primaryAccentColor
            return this
        }

        fun setPalette(palette: ColorPalette?): Builder {
            this.palette = palette
            return this
        }

        fun setPaletteKey(paletteKey: String?): Builder {
            this.paletteKey = paletteKey
            return this
        }

        fun setTarget(target: Any?): Builder {
            this.target = target
            return this
        }

        fun setWindow(window: Window?): Builder {
            this.window = window
            return this
        }

        /**
         * The instance comes from the activity when the context is one, and otherwise from
         * getInstanceForTheming. A null instance or null display options give a null palette.
         */
        private fun resolvePalette(): ColorPalette? {
            if (paletteKey == null) return null

            var instance: ApplicationInstance? =
                if (context is Activity) ActivityUtils.getInstanceForActivity((context as Activity))
                else null
            if (instance == null) {
                instance = ApplicationInstance.getInstanceForTheming()
            }
            if (instance == null) return null

            val options = instance.displayOptions
            if (options != null) {
                // Palettes are ensured and validated before the key is looked up.
                options.ensureColorPalettes()
                options.validate()
            }
            return options?.getPalette(paletteKey)
        }

        /**
         * An explicit window wins. Otherwise an Activity context supplies its own window, and any
         * other context leaves it null.
         */
        private fun resolveWindow(): Window? {
            if (window != null) return window

            if (context is Activity) return (context as Activity).getWindow()

            return null
        }
    }

    companion object {
        /**
         * Runs on every animation frame. The animated value is an Int because both ends passed to
         * ArgbEvaluator are color ints.
         */
        private fun updateBackgroundColor(
            backgroundView: View?,
            animation: ValueAnimator?
        ) {
            val color = animation!!.getAnimatedValue() as Int
            backgroundView!!.setBackgroundColor(color)
        }
    }
}
