/*
 * A list header read from JSON. Its style is NONE unless the JSON gives one, and getItem looks up
 * its linked items.
 */
package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.handlers.common.ContentItem;

import java.util.List;

/**
 * The header shown above a list: its style, texts, images and the items it links to.
 */
public class Header {

    public enum HeaderStyle {
        @SerializedName("none") NONE,
        @SerializedName("icon") ICON
    }

    @Expose
    public HeaderStyle style = HeaderStyle.NONE;
    @Expose
    public String title;
    @Expose
    public String subtitle;
    @Expose
    public ImageSet images;
    @Expose
    public List<ContentItem> items;

    public HeaderStyle getStyle() {
        return style;
    }

    public ContentItem getItem(int index) {
        // Null when there is no item list or the index is outside 0 to size minus 1.
        return items != null && index >= 0 && index < items.size() ? items.get(index) : null;
    }
}
