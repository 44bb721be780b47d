package com.lanmetra.thechurchapp.handlers.table;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.dataObjects.ListDisplayOptions;
import com.lanmetra.thechurchapp.handlers.common.ContentHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.grid.GridFragment;
import com.lanmetra.util.ApplicationInstance;

import java.util.List;

/**
 * A list screen read from its feed: rows ("items"), an optional header and the display options
 * that pick rows, grid or stacked cells.
 */
public class TableHandler extends ContentHandler {

    /**
     * The JSON key for this type of handler
     */
    public static final String JSON_VALUE = "list";

    @Expose
    @SerializedName("items")
    public List<TableRow> tableRows;

    @Expose
    public Header header;

    /**
     * The default is kept when the feed has no displayOptions, so the palettes checks need no null
     * check in that case.
     */
    @Expose
    public ListDisplayOptions displayOptions = new ListDisplayOptions();

    private HandlerFragment fragment;

    public TableHandler() {
        type = HandlerType.Table;
        handlerName = JSON_VALUE;
    }

    public ColorPalette getThemePalette() {
        ApplicationInstance instance = ApplicationInstance.getInstanceForTheming();
        // A list with its own palettes uses them; otherwise it uses the app's display options when
        // an instance is available.
        return (displayOptions.palettes == null && instance != null ? instance.displayOptions : displayOptions).getPalette("theme");
    }

    /**
     * A list without palettes of its own takes the app's.
     */
    @Override
    protected void onParseCompleted() {
        ApplicationInstance instance = ApplicationInstance.getInstanceForTheming();
        // Filled in before super.onParseCompleted runs. The list then holds the same palettes
        // object as the app, not a copy.
        if (displayOptions.palettes == null && instance != null) {
            displayOptions.palettes = instance.displayOptions.palettes;
        }
        super.onParseCompleted();
    }

    @Override
    public HandlerFragment getFragment() {
        if (fragment == null) {
            // Lists are shown by GridFragment.
            fragment = new GridFragment(this);
        }
        return fragment;
    }

    @Override
    public void resetFragment() {
        fragment = null;
    }
}
