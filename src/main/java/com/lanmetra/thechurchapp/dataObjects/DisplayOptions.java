/*
 * Holds bar visibility and named palettes from JSON, alongside shared light and dark default
 * palettes. ensureColorPalettes guarantees a theme entry, and validate fills every missing color
 * so that each palette handed out is complete.
 */
package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

/**
 * Display settings of an app or a list: bar visibility and the named color palettes.
 */
public class DisplayOptions {

    public enum Style {
        @SerializedName("grid") Grid,
        @SerializedName("stacked") Stacked,
        @SerializedName("rows") Rows
    }

    /**
     * Argument order: primary, block, blockAccent, primaryAccent, secondaryAccent.
     */
    public static final ColorPalette lightThemePalette = createPalette("#FFFFFF", "#F2F2F2", "#000000", "#000000", "#8A8A8A");
    public static final ColorPalette darkThemePalette = createPalette("#000000", "#1C1C1C", "#FFFFFF", "#FFFFFF", "#9E9E9E");

    @Expose
    public boolean showTopBar = true;

    @Expose
    public boolean showBottomBar = true;

    @Expose
    public Map<String, ColorPalette> palettes = null;

    public static ColorPalette getLightThemePalette() {
        return lightThemePalette;
    }

    public static ColorPalette getDarkThemePalette() {
        return darkThemePalette;
    }

    private static ColorPalette createPalette(String primary, String block, String blockAccent, String primaryAccent, String secondaryAccent) {
        ColorPalette palette = new ColorPalette();
        palette.primary = primary;
        palette.block = block;
        palette.blockAccent = blockAccent;
        palette.primaryAccent = primaryAccent;
        palette.secondaryAccent = secondaryAccent;
        return palette;
    }

    public void ensureColorPalettes() {
        if (palettes == null) palettes = new HashMap<>();
        if (palettes.get("theme") == null) {
            ColorPalette light = lightThemePalette;
            // A copy, so changes to this theme palette never reach the shared lightThemePalette.
            palettes.put("theme", createPalette(light.primary, light.block, light.blockAccent, light.primaryAccent, light.secondaryAccent));
        }
    }

    public void validate() {
        // Also makes palettes non-null, so the lookups below cannot fail on it.
        ensureColorPalettes();
        ColorPalette theme = palettes.get("theme");
        for (ColorPalette palette : palettes.values()) {
            if (palette == null) continue;
            // Each missing color takes the theme's value, else the light default's, whatever order
            // the map yields. A palette with only primary set, under a theme with only block set,
            // keeps its primary and takes the theme's block. It then takes the light defaults
            // #000000, #000000 and #8A8A8A for the rest.
            for (ColorPalette source : new ColorPalette[] { theme, lightThemePalette }) {
                if (palette.primary == null) palette.primary = source.primary;
                if (palette.block == null) palette.block = source.block;
                if (palette.blockAccent == null) palette.blockAccent = source.blockAccent;
                if (palette.primaryAccent == null) palette.primaryAccent = source.primaryAccent;
                if (palette.secondaryAccent == null) palette.secondaryAccent = source.secondaryAccent;
            }
        }
    }

    /** The key's palette, else the theme's, else the light theme; options without palettes keep none. */
    public ColorPalette getPalette(String key) {
        // A null key skips the keyed lookup and goes straight to the theme.
        ColorPalette palette = palettes != null && key != null ? palettes.get(key) : null;
        if (palette == null && palettes != null) palette = palettes.get("theme");
        return palette != null ? palette : lightThemePalette;
    }
}
