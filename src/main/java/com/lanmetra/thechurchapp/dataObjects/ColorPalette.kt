/*
 * Holds five color values as strings, marked for Gson serialization, and exposes each one parsed
 * into a color int on every read. Equality and hashing compare the five raw strings.
 */
package com.lanmetra.thechurchapp.dataObjects

import com.google.gson.annotations.Expose
import com.lanmetra.util.ColorUtils
import com.lanmetra.util.StringUtils

class ColorPalette {

    @Expose
    @JvmField
    var primary: String? = null

    @Expose
    @JvmField
    var block: String? = null

    @Expose
    @JvmField
    var blockAccent: String? = null

    @Expose
    @JvmField
    var primaryAccent: String? = null

    @Expose
    @JvmField
    var secondaryAccent: String? = null

    /**
     * Parsed again on each access; nothing is cached.
     */
    val primaryColor: Int
        get() = ColorUtils.parseColor(primary)

    val blockColor: Int
        get() = ColorUtils.parseColor(block)

    val blockAccentColor: Int
        get() = ColorUtils.parseColor(blockAccent)

    val primaryAccentColor: Int
        get() = ColorUtils.parseColor(primaryAccent)

    val secondaryAccentColor: Int
        get() = ColorUtils.parseColor(secondaryAccent)

    /**
     * Two palettes are equal when all five strings match under StringUtils.equals.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ColorPalette) return false

        if (!StringUtils.equals(this.primary, other.primary)) { return false }
        if (!StringUtils.equals(this.block, other.block)) { return false }
        if (!StringUtils.equals(this.blockAccent, other.blockAccent)) { return false }
        if (!StringUtils.equals(this.secondaryAccent, other.secondaryAccent)) { return false }
        return if (!StringUtils.equals(this.primaryAccent, other.primaryAccent)) { false } else true
    }

    override fun hashCode(): Int {
        // Combines the same five fields as equals with the usual 31-multiplier scheme; with all
        // fields null the result is 31^5 = 28629151.
        var result = 1
        result = 31 * result + (primary?.hashCode() ?: 0)
        result = 31 * result + (block?.hashCode() ?: 0)
        result = 31 * result + (blockAccent?.hashCode() ?: 0)
        result = 31 * result + (secondaryAccent?.hashCode() ?: 0)
        result = 31 * result + (primaryAccent?.hashCode() ?: 0)

        return result
    }
}
