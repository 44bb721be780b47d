package com.lanmetra.thechurchapp.handlers.subtabs;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.handlers.common.ContentHandler;
import com.lanmetra.thechurchapp.handlers.common.ContentItem;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;

import java.util.List;

/**
 * A screen of tabs, each opening its item's handler; the tabs come inline or from the feed.
 */
public class SubtabsHandler extends ContentHandler {

    /**
     * The JSON key for this type of handler
     */
    public static final String JSON_VALUE = "subtabs";

    @Expose
    public List<ContentItem> tabs;

    private HandlerFragment fragment;

    public SubtabsHandler() {
        type = HandlerType.Subtabs;
        handlerName = JSON_VALUE;
    }

    /**
     * False for null or empty tabs.
     */
    public boolean hasContent() {
        return tabs != null && !tabs.isEmpty();
    }

    /**
     * Inline tabs without a feed are complete at once.
     */
    @Override
    public boolean loadData(String data) {
        // Inline tabs with no feed need no download, so they are marked complete here. Any data or
        // feed goes through super.loadData.
        if (data == null && feedUri == null && hasContent()) {
            dataState = DataState.DOWNLOAD_COMPLETE;
            return true;
        }
        return super.loadData(data);
    }

    @Override
    public HandlerFragment getFragment() {
        if (fragment == null) {
            fragment = new SubtabsFragment(this);
        }
        return fragment;
    }

    @Override
    public void resetFragment() {
        fragment = null;
    }
}
