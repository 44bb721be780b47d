/*
 * Binds a TabLayout and a ViewPager2 inside a subtabs fragment to the shared item list, acting as
 * the pager's adapter and the tab layout's listener. A mediator labels each tab from its item's
 * name, and tab selection passes the tab position to selectItem. destroyHandlers detaches the
 * listener and the adapter again.
 */
package com.lanmetra.thechurchapp

import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.lanmetra.thechurchapp.handlers.subtabs.SubtabsFragment
import com.lanmetra.thechurchapp.valleyfamilychurch.R
import com.lanmetra.util.ApplicationInstance
import com.lanmetra.util.ViewHelper

class SubtabController(hostFragment: SubtabsFragment) : FragmentTabAdapter(hostFragment), TabLayout.OnTabSelectedListener {
    private val viewPager = hostFragment.findViewById(R.id.viewPager) as ViewPager2?
    private val tabLayout = hostFragment.findViewById(R.id.tab_layout) as TabLayout

    init {
        viewPager?.adapter = this
        viewPager?.offscreenPageLimit = ViewPager2.OFFSCREEN_PAGE_LIMIT_DEFAULT

        tabLayout.addOnTabSelectedListener(this)
        viewPager?.isUserInputEnabled = false

        if (viewPager != null) {
            // Labels come from item names; a missing list or a missing item gives a null label.
            TabLayoutMediator(tabLayout, viewPager) { tab, pos ->
                tab.setText(if (items == null || items?.get(pos) == null) null else items?.get(pos)!!.name)
            }.attach()
        }

        // Colors come from the subtabBar palette: the background uses primary, selected text and
        // the indicator use primary accent, and unselected text uses secondary accent.
        val instance = ApplicationInstance.getInstanceForTheming()!!
        val palette = instance.displayOptions.getPalette("subtabBar")
        val background = palette.primaryColor
        val accent = palette.primaryAccentColor
        val unselected = palette.secondaryAccentColor

        tabLayout.setBackgroundColor(background)
        tabLayout.setTabTextColors(unselected, accent)
        tabLayout.setSelectedTabIndicatorColor(accent)

        ViewHelper.applyStyle(tabLayout, true)
    }

    override fun activateTab(tabIndex: Int) {
        viewPager?.setCurrentItem(tabIndex, false)
        super.activateTab(tabIndex)
    }

    override fun destroyHandlers() {
        super.destroyHandlers()
        tabLayout.removeOnTabSelectedListener(this)
        tabLayout.setupWithViewPager(null)
        viewPager?.adapter = null
    }

    override fun onTabSelected(tab: TabLayout.Tab?) {
        if (items != null && tab != null) {
            // The tab position is used directly as the item index.
            selectItem(tab.position)
        }
    }

    override fun onTabUnselected(tab: TabLayout.Tab?) {
    }

    override fun onTabReselected(tab: TabLayout.Tab?) {
    }
}
