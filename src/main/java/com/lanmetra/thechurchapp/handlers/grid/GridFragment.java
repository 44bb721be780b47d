/*
 * Shows a table handler's rows as a grid inside a RecyclerView, using TableGridAdapter and the
 * grid layouts. One adapter is kept between setups and only updated with the handler's header,
 * rows and display options. It is rebuilt after onDestroy or when the device needs a layout reset.
 * Colors and loading view options come from the handler when it is a TableHandler, else from the
 * app-wide instance.
 */
package com.lanmetra.thechurchapp.handlers.grid;

import android.annotation.SuppressLint;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;

import androidx.recyclerview.widget.RecyclerView;

import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.table.TableFragment;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;
import com.lanmetra.thechurchapp.valleyfamilychurch.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.DeviceInfo;

import tableconfig.TableConfigProvider;

public class GridFragment extends TableFragment {

    /**
     * The log identifier for this class.
     */
    public static final String TAG = "GridFragment";
    /**
     * Cached between setupTableRowAdapter calls; null means the next setup builds a new adapter.
     */
    private TableGridAdapter adapter = null;

    @SuppressWarnings("unused")
    public GridFragment() {
    }

    @SuppressLint("ValidFragment")
    public GridFragment(NavigationHandler handler) {
        super(handler);
    }

    /**
     * Gets the theme palette of this class.
     */
    private ColorPalette getThemePalette() {
        // Falls back to the app theme palette when the handler is not a TableHandler.
        return (this.handler instanceof TableHandler) ? ((TableHandler) this.handler).getThemePalette() : ApplicationInstance.getThemePalette();
    }

    @Override
    public int getBackgroundResourceId() {
        // -1 supplies no background resource; the background comes from the palette's primary
        // color.
        return -1;
    }

    @Override
    public String getBackgroundColorHex() {
        return (this.getThemePalette() != null) ? this.getThemePalette().primary : null;
    }

    @Override
    public int getLayoutResourceId() {

        return R.layout.table_grid;
    }

    @Override
    public int getRowLayoutResourceId() {
        return R.layout.grid_item_container;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // Dropped here so a later setup creates a new adapter instead of reusing one tied to the
        // destroyed view.
        this.adapter = null;
    }

    @Override
    public void setRecyclerViewAdapter(RecyclerView.Adapter rvAdapter) {

        if (this.recyclerView != null) {

            this.recyclerView.setAdapter(rvAdapter);
        }
    }

    @Override
    protected void setupTableRowAdapter() {

        // Assumes the handler is a TableHandler; nothing is set up until it has rows.
        TableHandler tableHandler = (TableHandler) this.handler;
        if (tableHandler.tableRows != null) {

            // Taken before the layout reset check, so a rebuilt adapter does not replay the entry
            // animation.
            boolean alreadyInitialized = (this.adapter != null || this.isDataRefreshing());

            if (DeviceInfo.needsLayoutReset(this.getActivity())) {
                this.adapter = null;
            }

            if (this.adapter != null) {
                this.adapter.setHeader(tableHandler.header);
                this.adapter.setItems(tableHandler.tableRows, false);
                // The grid is configured again with the current options and RecyclerView because
                // they may differ from those used when the adapter was built.
                this.adapter.configureGrid(tableHandler.displayOptions, this.getRecyclerView());
            } else {
                this.adapter = new TableGridAdapter<>(this.getActivity(), this.getRecyclerView(), this, tableHandler.displayOptions,
                        TableConfigProvider.forFragment(this), tableHandler.tableRows, tableHandler.header);
            }

            // Example: the first setup with no refresh running animates the rows in; a later
            // setup, or one during a data refresh, shows them at once.
            if (!alreadyInitialized) {
                // apply initial animation
                LayoutAnimationController animation = AnimationUtils.loadLayoutAnimation(this.getContext(), R.anim.recyclerview_list_layout);
                this.recyclerView.setLayoutAnimation(animation);
                this.recyclerView.scheduleLayoutAnimation();
            }

            this.setRecyclerViewAdapter(this.adapter);
        }
    }

    @Override
    protected void updateLoadingView(DisplayOptions options) {

        // Uses the handler's display options when it is a TableHandler, else those of the app's
        // theming instance.
        super.updateLoadingView((this.handler instanceof TableHandler) ? ((TableHandler) this.handler).displayOptions : ApplicationInstance.getInstanceForTheming().displayOptions);
    }
}
