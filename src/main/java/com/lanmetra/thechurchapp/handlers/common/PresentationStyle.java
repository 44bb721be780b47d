package com.lanmetra.thechurchapp.handlers.common;

import com.google.gson.annotations.SerializedName;

/**
 * How a handler's screen is presented: pushed as a normal screen or shown as a modal.
 */
public enum PresentationStyle {
    /**
     * JSON uses the lowercase names "default" and "modal", not the constant names.
     */
    @SerializedName("default")
    DEFAULT,
    @SerializedName("modal")
    MODAL
}
