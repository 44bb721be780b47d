package com.lanmetra.thechurchapp.handlers.common;

import com.google.gson.annotations.SerializedName;

/**
 * How the top bar is drawn above a handler's screen.
 */
public enum TopBarStyle {
    /**
     * Gson reads and writes these lowercase names, not the constant names.
     */
    @SerializedName("default")
    DEFAULT,
    @SerializedName("transparent")
    TRANSPARENT,
    @SerializedName("hidden")
    HIDDEN
}
