/*
 * Holds four per-item drawing settings read from JSON through their @Expose fields, and compares
 * two option sets by value.
 */
package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Objects;

/**
 * How each item of a list is drawn: text placement, size limits and indicator shape.
 */
public class ItemDisplayOptions {

    public enum TextPosition {
        @SerializedName("below") Below,
        @SerializedName("overlay") Overlay,
        @SerializedName("hidden") Hidden
    }

    @Expose
    public TextPosition textPosition = TextPosition.Below;

    @Expose
    public int maxWidth = 600;

    @Expose
    public float indicatorAspectRatio = 1f;

    @Expose
    public boolean indicatorShadowEnabled = true;

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof ItemDisplayOptions)) return false;
        ItemDisplayOptions other = (ItemDisplayOptions) obj;
        // Float.compare treats two NaN ratios as equal and tells 0.0 from -0.0, matching
        // Float.equals, which the boxed ratio in hashCode uses; so equal objects keep equal
        // hashes.
        return textPosition == other.textPosition && maxWidth == other.maxWidth
                && Float.compare(indicatorAspectRatio, other.indicatorAspectRatio) == 0
                && indicatorShadowEnabled == other.indicatorShadowEnabled;
    }

    @Override
    public int hashCode() {
        return Objects.hash(textPosition, maxWidth, indicatorAspectRatio, indicatorShadowEnabled);
    }
}
