package com.lanmetra.widgets

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import androidx.core.graphics.drawable.DrawableCompat

/**
 * Menu icon with a count badge in its top-right corner: the icon and badge take the accent color,
 * the count the primary color. A count of 0 shows no badge.
 */
class DrawableIconWithBadge(icon: Drawable, var count: Int = 0) : LayerDrawable(arrayOf(icon.mutate())) {
    private val badgePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }

    fun setAccentColor(color: Int) {
        // Layer 0 is the icon mutated in the constructor, so tinting it leaves other users of the
        // same drawable untouched.
        DrawableCompat.setTint(getDrawable(0), color)
        badgePaint.color = color
        invalidateSelf()
    }

    fun setPrimaryColor(color: Int) {
        textPaint.color = color
        invalidateSelf()
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        if (count <= 0) return
        val box: Rect = bounds
        // The badge diameter is half the icon width. For bounds 0,0-48,48 the radius is 12 and the
        // centre is (36, 12).
        val radius = box.width() / 4f
        val cx = box.right - radius
        val cy = box.top + radius
        canvas.drawCircle(cx, cy, radius, badgePaint)
        // The text is 1.4 radii tall, so 16.8 for radius 12. Counts above 9 read "9+". Taking half
        // of ascent plus descent off cy centres the glyphs vertically.
        textPaint.textSize = radius * 1.4f
        canvas.drawText(if (count > 9) "9+" else count.toString(), cx, cy - (textPaint.ascent() + textPaint.descent()) / 2, textPaint)
    }
}
