package com.lanmetra.widgets

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/**
 * WebView subclass that is paused and resumed along with the lifecycle
 * of the activity it is attached to.
 *
 */
class LifecycleWebView : WebView, DefaultLifecycleObserver {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    /**
     * Ties WebView's own pause/resume to the lifecycle, stopping page activity while the host is
     * paused.
     */
    override fun onPause(owner: LifecycleOwner) = onPause()

    override fun onResume(owner: LifecycleOwner) = onResume()

    /**
     * Registers only when the context is a LifecycleOwner; otherwise the view is never paused automatically.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        (context as? LifecycleOwner)?.lifecycle?.addObserver(this)
    }

    /**
     * Removing the observer here keeps the lifecycle from holding a detached view.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        (context as? LifecycleOwner)?.lifecycle?.removeObserver(this)
    }
}
