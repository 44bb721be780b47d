/*
 * Drives a bottom navigation bar and a ViewPager2 from the shared tab item list, acting as both
 * the pager's adapter and the bar's selection listener. When the items change, the menu is first
 * grown or shrunk to match the item count (capped at five), then each entry gets a title and an
 * icon, either remote through the image loader or a local drawable. Selecting an entry passes its
 * id, which equals its position, to selectItem, and activateTab moves the pager and updates the
 * host's action bar before the base class runs.
 */
package com.lanmetra.thechurchapp

import android.graphics.drawable.Drawable
import android.view.MenuItem
import android.view.View
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.view.MenuItemCompat
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationBarView
import com.lanmetra.thechurchapp.dataObjects.Constants
import com.lanmetra.thechurchapp.valleyfamilychurch.R
import com.lanmetra.util.ApplicationInstance
import com.lanmetra.util.ImageLoader
import java.lang.ref.WeakReference

class BottomTabController(hostActivity: MainActivity, contentView: View) : FragmentTabAdapter(hostActivity), NavigationBarView.OnItemSelectedListener {
    val bottomTabBar = contentView.findViewById<BottomNavigationView>(R.id.bottom_tabbar)
    private val viewPager = contentView.findViewById<ViewPager2>(R.id.viewPager)
    /**
     * Held weakly so the controller does not keep the activity alive; each use checks get() for
     * null and skips its work once the activity is gone.
     */
    private val activityRef = WeakReference(hostActivity)

    /**
     * Swiping is turned off, so pages change only through tab selection and activateTab.
     */
    init {
        bottomTabBar?.setOnItemSelectedListener(this)
        viewPager?.offscreenPageLimit = ViewPager2.OFFSCREEN_PAGE_LIMIT_DEFAULT
        viewPager?.adapter = this
        viewPager?.isUserInputEnabled = false
    }

    /**
     * Looks up a drawable named icon_tabbar_<name>, so "home" becomes icon_tabbar_home.
     * getIdentifier returns 0 for an unknown name, so a null or unknown name falls back to the
     * blank tab icon. Returns null once the activity is gone.
     */
    private fun loadTabIcon(icon: String?): Drawable? {
        val activity = activityRef.get() ?: return null
        val res = activity.resources

        var iconId = R.drawable.icon_tabbar_blank
        if (icon != null) {
            val possibleId = res.getIdentifier("icon_tabbar_$icon", "drawable", activity.packageName)
            if (possibleId != 0) {
                iconId = possibleId
            }
        }

        return AppCompatResources.getDrawable(activity, iconId)
    }

    /**
     * Glide target that writes the loaded drawable onto one menu item, and resets that item to the
     * blank icon when Glide clears the load.
     */
    private class TabIconTarget(private val item: MenuItem) : CustomTarget<Drawable>() {
        override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
            item.icon = resource
        }

        override fun onLoadCleared(drawable: Drawable?) {
            item.setIcon(R.drawable.icon_tabbar_blank)
        }
    }

    /**
     * Adds or removes tab items depending on the number of tab items
     */
    private fun reconcileMenuItems() {
        if (viewPager == null || bottomTabBar == null || items == null) {
            return
        }

        val menu = bottomTabBar.menu
        val currentMenuItemCount = menu.size()
        val newMenuItemCount = if (items != null) items!!.size else menu.size()
        // A positive count means the menu has surplus entries and a negative one means it is
        // short. For example, 5 entries and 3 items give 2, so ids 4 and 3 are removed. removeItem
        // takes an id, which works here because entries are added with id equal to position.
        val count = currentMenuItemCount - newMenuItemCount
        if (count > 0) {
            // Remove items from the menu
            val endIdx = menu.size() - 1
            val removeStartIdx = endIdx - count + 1
            if (removeStartIdx <= endIdx) {
                // Remove from the highest index down to the lowest
                for (i in endIdx downTo removeStartIdx) {
                    menu.removeItem(i)
                }
            }
        } else if (count < 0) {
            // Add items to the menu
            val currentSize = menu.size()
            val newSize = currentSize + count * -1
            if (currentSize < newSize) {
                // For example, 2 entries and 4 items add positions 2 and 3. The cap at five keeps
                // the menu within BottomNavigationView's item limit.
                for (position in currentSize until newSize) {
                    if (position >= 5) {
                        break
                    }

                    // The position is used as both the item id and its order
                    menu.add(0, position, position, "")
                            .setIcon(R.drawable.icon_tabbar_blank)
                }
            }
        }
    }

    /**
     * Iterates through the tab items and applies the remote image to the menu
     * item
     */
    private fun bindTabItems() {
        if (viewPager == null || bottomTabBar == null || items == null) {
            return
        }

        var position = 0
        // Assumes reconcileMenuItems has already run, so a menu entry exists at each index for the
        // first five items; onItemsChanged calls the two in that order.
        for (item in items!!) {
            if (position >= 5) {
                break
            }

            val menu = bottomTabBar.menu
            val menuItem = menu.getItem(position)
            MenuItemCompat.setContentDescription(menuItem, item.name)
            menuItem.title = item.name

            // load the icon - images with remote URLs first, and fallback to
            // local images otherwise
            var url: String? = null
            if (item.images != null) {
                url = item.images?.getOptimalUrlString(tabIconSize, tabIconSize, null)
            }

            val activity = activityRef.get()
            if (url != null && activity != null) {
                ImageLoader.load(url, ImageLoader.with(activity)).placeholder(R.drawable.icon_tabbar_blank).into(TabIconTarget(menuItem))
            } else {
                menuItem.icon = loadTabIcon(item.icon)
            }

            position++
        }
    }

    override fun activateTab(tabIndex: Int) {
        // The page jumps without animation. The title is set only when the bottom bar is shown,
        // and a missing item or name gives an empty string.
        viewPager?.setCurrentItem(tabIndex, false)

        val instance = ApplicationInstance.getCurrentInstance()
        if (instance.displayOptions.showBottomBar) {
            val activity = activityRef.get()
            if (activity != null) {
                val contentItem = if (items == null) null else items?.get(tabIndex)
                activity.setActionBarTitle(if (contentItem == null || contentItem.name == null) "" else contentItem.name!!)
            }
        }

        val contentItem = if (items == null) null else items?.get(tabIndex)
        val navHandler = contentItem?.navigationHandler

        // Clickability follows whether the item's handler supports the action bar title action.
        // With no handler, the previous state is left in place.
        if (navHandler != null) {
            val activity = activityRef.get()
            if (activity != null) {
                activity.setTitleClickable(navHandler.supportsActionItem(Constants.ACTIONBAR_TITLE_ID))
            }
        }

        super.activateTab(tabIndex)
    }

    override fun onItemsChanged() {
        super.onItemsChanged()

        if (items != null && ApplicationInstance.getCurrentInstance().displayOptions.showBottomBar) {
            reconcileMenuItems()
            bindTabItems()
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        if (items == null) {
            return false
        }

        // Menu ids equal positions, so the id serves as the tab index. Returning true lets the bar
        // show the entry as selected; returning false before items exist leaves the selection
        // unchanged.
        selectItem(item.itemId)
        return true
    }

    companion object {
        /**
         * Read once, when the class is first used, and truncated to whole pixels; the app context
         * must be available by then.
         */
        private val tabIconSize: Int = TheChurchApp.getAppContext().resources.getDimension(R.dimen.bottom_tab_icon_size).toInt()
    }
}
