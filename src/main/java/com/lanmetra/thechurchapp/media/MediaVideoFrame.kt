/*
 * Hands its surface to the shared player while the surface exists and detaches it when the surface
 * is destroyed or release() is called. It measures itself to the video's aspect ratio, fitted
 * inside the space offered. Call update() after the video size changes to trigger a new measure.
 */
package com.lanmetra.thechurchapp.media

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.SurfaceView

/**
 * Surface the player draws video on, measured to the video's aspect ratio.
 */
class MediaVideoFrame(context: Context, attrs: AttributeSet?) : SurfaceView(context, attrs), SurfaceHolder.Callback {
    init {
        if (!isInEditMode) {
            holder.addCallback(this)
        }
    }

    fun update() {
        requestLayout()
    }

    fun release() {
        holder.removeCallback(this)
        MediaPlayer.getInstance().setDisplay(null)
    }

    override fun surfaceCreated(holder: SurfaceHolder) = MediaPlayer.getInstance().setDisplay(holder)

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) = MediaPlayer.getInstance().setDisplay(null)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        val videoWidth = if (isInEditMode) 0 else MediaPlayer.getInstance().videoWidth
        val videoHeight = if (isInEditMode) 0 else MediaPlayer.getInstance().videoHeight
        // With no known video size or a zero bound, the default SurfaceView measure is used.
        if (videoWidth <= 0 || videoHeight <= 0 || width == 0 || height == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        } else if (videoWidth.toLong() * height > width.toLong() * videoHeight) {
            setMeasuredDimension(width, (width.toLong() * videoHeight / videoWidth).toInt())
        } else {
            setMeasuredDimension((height.toLong() * videoWidth / videoHeight).toInt(), height)
        }
    }
}
