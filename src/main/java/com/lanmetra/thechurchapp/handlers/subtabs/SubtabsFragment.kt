/*
 * Hosts the sub-tabs of a SubtabsHandler by filling a SubtabController adapter with the handler's
 * tabs, and keeps the selected tab across a saved state. The isReadyForContent flag gates loading:
 * onStart sets it, while onStop and onSaveInstanceState clear it. As a result, initializeContent
 * only repopulates the adapter while the fragment is started and its state has not been saved.
 * onCreateView reads the saved index and creates the adapter; initializeContent later passes that
 * index to replaceItems.
 */
package com.lanmetra.thechurchapp.handlers.subtabs

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.lanmetra.thechurchapp.ErrorFragment
import com.lanmetra.thechurchapp.FragmentTabAdapter
import com.lanmetra.thechurchapp.SubtabController
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler
import com.lanmetra.thechurchapp.valleyfamilychurch.R
import com.lanmetra.util.ApplicationInstance
import com.lanmetra.util.ColorUtils

open class SubtabsFragment : HandlerFragment {
    /**
     * True from onStart until onStop or onSaveInstanceState; while false, initializeContent
     * returns at once.
     */
    private var isReadyForContent = false
    private var initializing = false
    /**
     * Read from the "selected_index" entry of the saved bundle, 0 if none, and used as the
     * position for replaceItems.
     */
    private var selectedIndex = 0

    constructor() : super()

    @SuppressLint("ValidFragment")
    constructor(handler: NavigationHandler) : super(handler)

    override fun getLayoutResourceId(): Int {
        return R.layout.fragment_subtabs
    }

    protected var adapter: FragmentTabAdapter? = null
    private var errorFragment: ErrorFragment? = null

    override fun initializeContent() {
        if (!isReadyForContent) return

        initializing = true

        handler?.let {
            // The cast throws ClassCastException if the handler is not a SubtabsHandler.
            val tabs = (it as SubtabsHandler).tabs
            adapter?.replaceItems(tabs, selectedIndex)
        }

        showContent()
        initializing = false
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        initializing = true

        savedInstanceState?.let {
            selectedIndex = it.getInt("selected_index")
        }

        val view = super.onCreateView(inflater, container, savedInstanceState)

        // Set the background color here when the view is created
        setBackgroundColor(ColorUtils.toColor(ApplicationInstance.getThemePalette().primary))

        @Suppress("LeakingThis")
        adapter = SubtabController(this)
        return view
    }

    override fun supportsConnectionBar(): Boolean {
        // Supported only when there is a handler, it has no content, and the parent also allows
        // the bar.
        val subtabsHandler = handler as SubtabsHandler? ?: return false
        return !subtabsHandler.hasContent() && super.supportsConnectionBar()
    }

    override fun onDestroyView() {
        // During a configuration change the adapter and its handlers are kept; otherwise they are
        // destroyed. A null activity compares unequal to false, so it also skips teardown.
        if (activity?.isChangingConfigurations == false) {
            adapter?.destroyHandlers()
            adapter = null
        }

        errorFragment = null;

        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // The live selection is read back from the adapter, or 0 without one, before saving.
        selectedIndex = adapter?.selectedPosition ?: 0
        outState.putInt("selected_index", selectedIndex)
        isReadyForContent = false
    }

    override fun onStart() {
        isReadyForContent = true
        super.onStart()
    }

    override fun onStop() {
        isReadyForContent = false
        super.onStop()
    }

    override fun suppressesMainToolbarElevation(): Boolean {
        return true
    }
}
