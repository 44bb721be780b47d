package com.lanmetra.util.trigger;

import com.google.gson.annotations.SerializedName;

/**
 * Places in the app whose first use can set off a showcase.
 */
public enum TriggerKey {
    /**
     * Gson reads and writes these names, not the constant names.
     */
    @SerializedName("sidemenu") SIDEMENU,
    @SerializedName("search") SEARCH
}
