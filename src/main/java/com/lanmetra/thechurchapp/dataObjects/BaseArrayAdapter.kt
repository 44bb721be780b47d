/*
 * RecyclerView adapter over a list, with an optional header at position 0, an optional top margin
 * row after it and an optional footer at the end. itemIndexOffset counts the leading rows, so
 * subtracting it turns an adapter position into a list index. Subclasses supply and fill each row
 * kind through the open create and bind hooks. The list is replaced through setItems, which by
 * default refreshes every row.
 */
package com.lanmetra.thechurchapp.dataObjects

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import viewholders.FooterViewHolder
import viewholders.HeaderViewHolder
import viewholders.ItemViewHolder
import viewholders.TopMarginViewHolder

open class BaseArrayAdapter<T>(
    protected open val context: Context,
    protected val onItemClickListener: View.OnClickListener?,
    protected val itemLayoutResourceId: Int,
    objects: List<T>,
    var header: Header?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var items: List<T>? = null

    override fun getItemCount(): Int {
        // For example, with a header and footer enabled, no top margin and 3 items, the count is 3
        // + 1 + 1 = 5 rows.
        return (this.items?.size ?: 0) + itemIndexOffset() + if (footerViewEnabled()) 1 else 0
    }

    /**
     * Takes a list index, not an adapter position, and returns null when no list is set.
     */
    fun getItem(position: Int): T? {
        return items?.get(position)
    }

    /**
     * Returns -1 when no list is set or the item is absent.
     */
    fun getPosition(item: T): Int {
        return items?.indexOf(item) ?: -1
    }

    /**
     * With a header, top margin and footer and 3 items: position 0 is the header, 1 the top
     * margin, 2 to 4 the items and 5 the footer. The header is tested first, so position 0 is
     * never a top margin while a header is shown.
     */
    override fun getItemViewType(position: Int): Int = if (headerViewEnabled() && position == 0)
        VIEW_TYPE_HEADER
    else if (topMarginViewEnabled() && !headerViewEnabled() && position == 0)
        VIEW_TYPE_TOP_MARGIN
    else if (topMarginViewEnabled() && headerViewEnabled() && position == 1)
        VIEW_TYPE_TOP_MARGIN
    else if (footerViewEnabled() && position == itemCount - 1)
        VIEW_TYPE_FOOTER
    else
        VIEW_TYPE_DEFAULT

    //region VIEWS

    //region VIEW CREATION

    protected open fun createHeaderView(parent: ViewGroup, headerStyle: Header.HeaderStyle): View {
        return View(context)
    }

    protected open fun createFooterView(parent: ViewGroup): View {
        return View(context)
    }

    protected open fun createTopMarginView(parent: ViewGroup): View {
        return View(context)
    }

    protected open fun createItemView(parent: ViewGroup, viewType: Int): View = LayoutInflater.from(context).inflate(itemLayoutResourceId, parent, false)

    //endregion
    protected open fun topMarginViewEnabled(): Boolean = false


    //region VIEW BINDING
    protected open fun bindTopMarginView(topMarginView: View) {}

    protected open fun bindHeaderView(headerView: View, header: Header?) {}

    protected open fun bindFooterView(footerView: View) {}

    protected open fun bindItemView(position: Int, holder: RecyclerView.ViewHolder, item: T) {
        bindItemView(position, holder.itemView, item)
    }

    protected open fun bindItemView(position: Int, view: View, item: T) {
        view.setOnClickListener(onItemClickListener)
        view.setTag(item)
    }
    //endregion

    //endregion

    init {
        this.items = objects
    }

    protected open fun headerViewEnabled(): Boolean {
        // A header with style NONE counts as absent.
        return header != null && header!!.style !== Header.HeaderStyle.NONE
    }

    protected open fun footerViewEnabled(): Boolean = false

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is HeaderViewHolder -> {
                bindHeaderView(holder.itemView, header)
            }
            is TopMarginViewHolder -> {
                bindTopMarginView(holder.itemView)
            }
            is FooterViewHolder -> {
                bindFooterView(holder.itemView)
            }
            else -> {
                // The list index is the position minus the leading rows; with a header and top
                // margin, position 3 binds item 1.
                if (position >= itemIndexOffset()) {
                    val realItemIndex = position - itemIndexOffset()
                    val item = if (items != null && items?.size ?: 0 > 0) items?.get(realItemIndex) else null

                    // This will set the item data onto the view
                    @Suppress("UNCHECKED_CAST")
                    bindItemView(realItemIndex, holder, item as T)
                }
            }
        }
    }

    protected open fun itemIndexOffset(): Int {
        var offset = 0
        if (headerViewEnabled()) {
            offset++
        }

        if (topMarginViewEnabled()) {
            offset++
        }

        return offset
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {
        VIEW_TYPE_DEFAULT -> ItemViewHolder(createItemView(parent, viewType))
        VIEW_TYPE_TOP_MARGIN -> TopMarginViewHolder(createTopMarginView(parent))
        // A null header reaches createHeaderView as style NONE.
        VIEW_TYPE_HEADER -> HeaderViewHolder(createHeaderView(parent, header?.style ?: Header.HeaderStyle.NONE))
        VIEW_TYPE_FOOTER -> FooterViewHolder(createFooterView(parent))
        else -> ItemViewHolder(createItemView(parent, viewType))
    }

    /**
     * Only the first equal element is removed. notifyItemRemoved gets the adapter position, the
     * item index plus itemIndexOffset when a header or top margin is shown.
     */
    open fun removeItem(item: T) {
        val position = items?.indexOf(item) ?: -1
        if (position >= 0) {
            val newItems: MutableList<T> = ArrayList(items!!)
            newItems.removeAt(position)
            this.setItems(newItems, false)
            notifyItemRemoved(position + itemIndexOffset())
        }
    }

    open fun setItems(items: List<T>?) {
        setItems(items, true)
    }

    /**
     * Reassigns only when a different list instance is passed. With notify false the caller must
     * send its own change event, as removeItem does.
     */
    open fun setItems(items: List<T>?, notify: Boolean = true) {
        if (items !== this.items) {
            this.items = items
        }

        if (notify) {
            notifyDataSetChanged()
        }
    }

    companion object {
        /**
         * Codes returned by getItemViewType and matched in onCreateViewHolder; an unknown code
         * gets an item view.
         */
        const val VIEW_TYPE_HEADER = 1
        const val VIEW_TYPE_TOP_MARGIN = 2
        const val VIEW_TYPE_FOOTER = 3
        const val VIEW_TYPE_DEFAULT = 0
    }
}
