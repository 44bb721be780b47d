package com.lanmetra.thechurchapp.handlers.common;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;

/**
 * One entry of a tab bar, menu or button list: its name, icon and images, and the handler it opens
 * (JSON key "action": a handler object or an array of them).
 */
public class ContentItem {

    @Expose
    private String name;

    @Expose
    public String title;

    @Expose
    public String icon;

    @Expose
    public ImageSet images;

    /**
     * The adapter accepts either one handler object or an array of them under "action".
     */
    @Expose
    @SerializedName("action")
    @JsonAdapter(NavigationHandler.GsonAdapter.class)
    private NavigationHandler navigationHandler;

    public ContentItem() {
    }

    public ContentItem(NavigationHandler navigationHandler) {
        this.navigationHandler = navigationHandler;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public NavigationHandler getNavigationHandler() {
        return navigationHandler;
    }

    public void setNavigationHandler(NavigationHandler navigationHandler) {
        this.navigationHandler = navigationHandler;
    }

    /**
     * An item with no handler has nothing to open, so it is hidden.
     */
    public boolean hideItem() {
        return navigationHandler == null;
    }
}
