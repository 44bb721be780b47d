/*
 * Shows a TableHandler's rows in a RecyclerView. onCreateView finds the list and sets the
 * background, and initializeContent sets the title and adapter and marks content as shown. onClick
 * opens the handler of a tapped row through NavigationHandler. The two flags let code running
 * during onContentLoaded tell a first display from a reload.
 */
package com.lanmetra.thechurchapp.handlers.table;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.valleyfamilychurch.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtils;

import tableconfig.TableConfigProvider;

/**
 * Shows a TableHandler's rows in a RecyclerView; tapping a row opens the row's handler.
 */
public class TableFragment extends HandlerFragment implements View.OnClickListener {

    protected RecyclerView recyclerView;

    /**
     * Set once initializeContent has filled the list, cleared when the view is destroyed.
     */
    private boolean contentShown = false;
    /**
     * True only while onContentLoaded runs, and only if content had already been shown.
     */
    private boolean dataRefreshing = false;

    public TableFragment() {
    }

    @SuppressLint("ValidFragment")
    public TableFragment(NavigationHandler handler) {
        super(handler);
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.table_grid;
    }

    public int getRowLayoutResourceId() {
        return R.layout.list_rows_cell;
    }

    /**
     * A drawable for the background, or -1 to use the getBackgroundColorHex colour.
     */
    public int getBackgroundResourceId() {
        return -1;
    }

    public String getBackgroundColorHex() {
        ColorPalette palette = ApplicationInstance.getThemePalette();
        return palette != null ? palette.primary : null;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /**
     * True while rows that were already shown are shown again with reloaded data.
     */
    public boolean isDataRefreshing() {
        return dataRefreshing;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        // A drawable wins over the colour; with neither, for example when there is no theme
        // palette, the layout's own background stays.
        if (getBackgroundResourceId() != -1) {
            view.setBackgroundResource(getBackgroundResourceId());
        } else if (getBackgroundColorHex() != null) {
            setBackgroundColor(ColorUtils.parseColor(getBackgroundColorHex()));
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        // Clearing contentShown makes the next created view count as a first display, so its first
        // load is not reported as a refresh.
        recyclerView = null;
        contentShown = false;
        super.onDestroyView();
    }

    @Override
    public void initializeContent() {
        if (handler instanceof TableHandler) {
            setTitle(((TableHandler) handler).title);
        }
        setupTableRowAdapter();
        contentShown = true;
        showContent();
    }

    @Override
    public void onContentLoaded() {
        // Example: the first load after view creation gives false; a later load while rows are on
        // screen gives true. The flag is reset as soon as super returns.
        dataRefreshing = contentShown;
        super.onContentLoaded();
        dataRefreshing = false;
    }

    public void setRecyclerViewAdapter(RecyclerView.Adapter rvAdapter) {
        // Does nothing before onCreateView or after onDestroyView. A vertical LinearLayoutManager
        // is added only when the layout set none.
        if (recyclerView != null) {
            if (recyclerView.getLayoutManager() == null) {
                recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            }
            recyclerView.setAdapter(rvAdapter);
        }
    }

    protected void setupTableRowAdapter() {
        TableHandler tableHandler = (TableHandler) handler;
        if (tableHandler.tableRows != null) {
            // Without rows no adapter is set. This fragment becomes the adapter's click listener.
            setRecyclerViewAdapter(new TableAdapter<>(getActivity(), this, TableConfigProvider.forFragment(this),
                    getRowLayoutResourceId(), tableHandler.tableRows, tableHandler.header));
        }
    }

    @Override
    public void onClick(View view) {
        // Only views tagged with a TableRow navigate; other clicks are ignored.
        if (view.getTag() instanceof TableRow) {
            NavigationHandler.navigateOrShowError(((TableRow) view.getTag()).getHandler(), getActivity());
        }
    }
}
