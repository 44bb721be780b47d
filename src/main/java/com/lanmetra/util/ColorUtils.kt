package com.lanmetra.util

import android.graphics.Color
import androidx.core.graphics.ColorUtils as CoreColorUtils

/** Colour helpers: parsing palette strings, alpha, hex and contrast. */
object ColorUtils {
    /**
     * Minimum ratio hasContrast accepts.
     */
    private const val MIN_CONTRAST = 3.0
    private const val INDICATOR_FALLBACK = "#323233"

    /** "#RRGGBB", "#AARRGGBB" or a colour name, with or without "#"; 0 when missing or invalid. */
    @JvmStatic
    fun parseColor(color: String?): Int {
        val text = color?.trim()
        if (text.isNullOrEmpty()) return 0
        return try {
            // A bare six- or eight-digit hex gets a leading "#" so Color.parseColor accepts it.
            // Any other text, such as a colour name, is passed on as it is.
            val bareHex = (text.length == 6 || text.length == 8) && text.all { it.isHexDigit() }
            Color.parseColor(if (bareHex) "#$text" else text)
        } catch (e: IllegalArgumentException) {
            0
        }
    }

    @JvmStatic
    fun toColorInt(color: String?): Int = parseColor(color)

    @JvmStatic
    fun toColor(color: String?): Int = parseColor(color)

    @JvmStatic
    fun toHex(color: Int): String = String.format("#%08X", color)

    /** The colour with its alpha replaced by [alpha] (0..1). */
    @JvmStatic
    fun withAlpha(color: Int, alpha: Float): Int = CoreColorUtils.setAlphaComponent(color, alphaByte(alpha))

    /** The colour with its own alpha scaled by [alpha] (0..1). */
    @JvmStatic
    fun applyAlpha(color: Int, alpha: Float): Int =
        CoreColorUtils.setAlphaComponent(color, alphaByte(Color.alpha(color) / 255f * alpha))

    /** Whether [color], laid over [background], is closer to white than to black. */
    @JvmStatic
    fun isLightColor(color: Int, background: Int): Boolean {
        // calculateContrast needs an opaque background, so the background's alpha is forced to 255
        // before the colour is composited over it.
        val opaque = CoreColorUtils.compositeColors(color, opaque(background))
        return CoreColorUtils.calculateContrast(Color.BLACK, opaque) > CoreColorUtils.calculateContrast(Color.WHITE, opaque)
    }

    /** Same red, green and blue, whatever the alpha. */
    @JvmStatic
    fun isSameColor(first: Int, second: Int): Boolean = (first and 0xFFFFFF) == (second and 0xFFFFFF)

    /** Whether the two colours reach a 3:1 contrast ratio (WCAG, for icons and large text). */
    @JvmStatic
    fun hasContrast(foreground: Int, background: Int): Boolean {
        // As in isLightColor: the base must be opaque for compositing and the contrast ratio.
        val base = opaque(background)
        return CoreColorUtils.calculateContrast(CoreColorUtils.compositeColors(foreground, base), base) >= MIN_CONTRAST
    }

    /** The tint colour for an indicator on a light sheet, or dark grey when the tint would not show. */
    @JvmStatic
    fun toIndicatorColor(tintColor: Int): Int =
        if (tintColor != 0 && hasContrast(tintColor, Color.WHITE)) tintColor else parseColor(INDICATOR_FALLBACK)

    private fun opaque(color: Int): Int = CoreColorUtils.setAlphaComponent(color, 255)

    /**
     * Clamped to 0..1, then rounded to nearest. Example: 0.5 gives 128. In applyAlpha, an alpha of
     * 128 scaled by 0.5 gives 64.
     */
    private fun alphaByte(alpha: Float): Int = (alpha.coerceIn(0f, 1f) * 255f + 0.5f).toInt()

    private fun Char.isHexDigit(): Boolean = this in '0'..'9' || this in 'a'..'f' || this in 'A'..'F'
}
