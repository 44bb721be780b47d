package com.lanmetra.util

import java.text.DecimalFormat

/** Formatting of numbers shown beside each other, such as playback speeds. */
object StringComparer {
    /** A playback speed as "0.5x", "1x", "1.25x". */
    @JvmStatic
    fun formatSpeed(speed: Float): String = DecimalFormat("0.##").format(speed.toDouble()) + "x"
}
