/*
 * Adds list layout settings to the inherited display options and compares two sets by value,
 * including the nested item options and the inherited bar flags and palettes.
 */
package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.annotations.Expose;

import java.util.Objects;

/**
 * Display options of a list screen: layout style, width share and per-item options.
 */
public class ListDisplayOptions extends DisplayOptions {

    @Expose
    public Style style = Style.Rows;

    @Expose
    public float contentWidthRatio = 1f;

    @Expose
    public ItemDisplayOptions itemOptions = new ItemDisplayOptions();

    public boolean isXMLFallbackEnabledForIndicatorAspectRatio = false;

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof ListDisplayOptions)) return false;
        ListDisplayOptions other = (ListDisplayOptions) obj;
        return style == other.style && Float.compare(contentWidthRatio, other.contentWidthRatio) == 0
                && Objects.equals(itemOptions, other.itemOptions)
                && isXMLFallbackEnabledForIndicatorAspectRatio == other.isXMLFallbackEnabledForIndicatorAspectRatio
                && showTopBar == other.showTopBar && showBottomBar == other.showBottomBar
                && Objects.equals(palettes, other.palettes);
    }

    @Override
    public int hashCode() {
        // Hashes the same seven values that equals compares, so equal objects hash alike.
        return Objects.hash(style, contentWidthRatio, itemOptions, isXMLFallbackEnabledForIndicatorAspectRatio, showTopBar, showBottomBar, palettes);
    }
}
