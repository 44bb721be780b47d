package com.lanmetra.thechurchapp

import android.util.Log
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.lanmetra.thechurchapp.handlers.common.ContentItem
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler

open class FragmentTabAdapter : FragmentStateAdapter {

    protected var items: List<ContentItem>? = null
    private var previousItems: List<ContentItem>? = null
    private val sameHandlerFlags = ArrayList<Boolean>()
    var selectedPosition = -1
        private set

    constructor(activity: FragmentActivity) : super(activity)

    constructor(fragment: Fragment) : super(fragment)

    private fun deactivateTab(position: Int) {
        val fragment = fragmentAt(position)
        if (fragment is HandlerFragment) {
            fragment.onTabActive(false)
        }
    }

    /**
     * Carries over handlers that are equal between the old and new items at the same
     * position, and gives old items whose handler was not carried over a fresh copy.
     */
    private fun reconcileHandlers() {
        val newItems = items
        val oldItems = previousItems
        sameHandlerFlags.clear()
        if (oldItems != null && newItems != null) {
            val overlap = minOf(oldItems.size, newItems.size)
            if (overlap > 0) {
                // Only positions present in both lists are compared; a flag is recorded for each,
                // so the flags index matches the overlap.
                oldItems.take(overlap).forEachIndexed { idx, oldItem ->
                    val newItem = newItems[idx]
                    // An equal handler in the new item is swapped for the old instance, keeping
                    // its existing fragment.
                    if (oldItem.navigationHandler?.equals(newItem.navigationHandler) == true) {
                        newItem.navigationHandler = oldItem.navigationHandler
                        sameHandlerFlags.add(true)
                    } else {
                        sameHandlerFlags.add(false)
                    }
                }
            }
        }
        oldItems?.run {
            for (i in indices.reversed()) {
                val item = get(i)
                item.navigationHandler
                    ?.let { navigationHandler ->
                        if (navigationHandler.fragment != null && (i >= sameHandlerFlags.size || !sameHandlerFlags[i])) {
                            item.navigationHandler = item.navigationHandler.copy()
                        }
                    }
            }
        }
    }

    private fun clampPosition(position: Int): Int {
        return when {
            position < 0 -> 0
            // An index past the end goes to the last item; with an empty list this gives -1.
            items?.run { position >= size } == true -> items!!.size - 1
            else -> position
        }
    }

    private fun applySelection(position: Int) {
        items ?: return
        selectedPosition = position
        activateTab(position)
    }

    /**
     * Loads the data of the tab's navigation handler and tells its fragment
     * that it is now active.
     */
    open fun activateTab(position: Int) {
        items?.run {
            if (position < 0) return
            val item = if (size > position) get(position) else null
            item?.navigationHandler?.loadData()
            val fragment = fragmentAt(position)
            if (fragment is HandlerFragment) {
                fragment.onTabActive(true)
            }
        }
    }

    open fun destroyHandlers() {
        items?.let { itemList ->
            itemList.forEach {
                it.navigationHandler?.destroy()
            }
        }
        previousItems?.let { itemList ->
            itemList.forEach {
                it.navigationHandler?.destroy()
            }
        }
        items = null
        previousItems = null
    }

    fun getSelectedItem(): ContentItem? {
        return if (selectedPosition < 0 || items == null) {
            null
        } else {
            // Assumes the selection still lies inside items; replaceItems clamps it, selectItem
            // does not.
            items!![selectedPosition]
        }
    }

    open fun onItemsChanged() {}

    /**
     * Selects the given tab, notifying the previously selected tab's fragment that
     * it is no longer active before activating the new one.
     */
    fun selectItem(position: Int) {
        if (selectedPosition >= 0 && selectedPosition != position) {
            deactivateTab(selectedPosition)
        }
        applySelection(position)
    }

    /**
     * Replaces the backing items, reconciles their navigation handlers with the
     * previous ones and selects [index], clamped to the valid range.
     *
     * @param index the index of the item to display
     */
    fun replaceItems(items: List<ContentItem>?, index: Int) {
        // Copies are taken so later changes to the caller's list do not alter what
        // reconcileHandlers compares.
        previousItems = this.items?.toList()
        this.items = items?.toList()
        onItemsChanged()
        val newSelection = clampPosition(index)
        // Reconciling must follow the swap of items and precede notifyDataSetChanged so pages are
        // rebuilt from carried-over handlers.
        reconcileHandlers()
        notifyDataSetChanged()

        applySelection(newSelection)
        // The old list is dropped after reconciling so its handlers are not destroyed again later
        // by destroyHandlers.
        previousItems = null
    }

    fun fragmentAt(position: Int, reset: Boolean? = false): Fragment {
        items ?: return ErrorFragment()
        items!!.run {
            Log.d("FragmentTabAdapter", "getFragment($position)")
            val item = if (size > position) get(position) else null
            val navigationHandler = item?.navigationHandler
            if (reset == true) navigationHandler?.resetFragment()
            // A missing list, out-of-range position or item without a handler yields a new
            // ErrorFragment rather than failing.
            return if (navigationHandler != null) navigationHandler.fragment else ErrorFragment()
        }
    }

    /**
     * The number of tabs shown, at most five.
     */
    override fun getItemCount(): Int = minOf(items?.size ?: 0, 5)

    /**
     * Returns a freshly reset fragment to display for that page.
     */
    override fun createFragment(position: Int): Fragment = fragmentAt(position, true)
}
