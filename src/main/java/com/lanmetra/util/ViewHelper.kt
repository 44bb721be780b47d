/*
 * Null-tolerant helpers that let screens change views in one call each. Most of them return
 * quietly when the view or the looked-up child is missing. The helpers keyed by parent and id look
 * the TextView up with findViewById and pass it to the view-based version. Colours given as
 * strings go through ColorUtils.parseColor first. Several members are plain aliases that forward
 * their arguments unchanged.
 */
package com.lanmetra.util

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.RippleDrawable
import android.text.method.LinkMovementMethod
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.core.view.ViewCompat
import androidx.core.widget.ImageViewCompat
import androidx.databinding.ViewDataBinding
import com.google.android.material.tabs.TabLayout
import kotlin.math.min
import kotlin.math.roundToInt

/** Null-tolerant view helpers: inflating, showing and hiding, texts and tints. */
object ViewHelper {
    /**
     * Duration of the fades in setVisibility.
     */
    private const val FADE_MS = 200L
    private const val RIPPLE_ALPHA = 0.3f

    /** Inflates [layoutRes], attached to [parent] when one is given (then [parent] is returned). */
    @JvmStatic
    fun inflate(layoutRes: Int, parent: ViewGroup?, context: Context): View =
        LayoutInflater.from(context).inflate(layoutRes, parent, parent != null)

    /**
     * Same as inflate.
     */
    @JvmStatic
    fun inflateLayout(layoutRes: Int, parent: ViewGroup?, context: Context): View = inflate(layoutRes, parent, context)

    /**
     * Rounds to the nearest pixel. For example, 2.0 dp at density 2.625 gives 5.25, which becomes
     * 5.
     */
    @JvmStatic
    fun dpToPx(dp: Double): Int = (dp * DeviceInfo.getDisplayMetrics().density).roundToInt()

    @JvmStatic
    fun getDimension(context: Context, dimenRes: Int): Float = context.resources.getDimension(dimenRes)

    /** VISIBLE or GONE. */
    @JvmStatic
    fun setVisible(view: View?, visible: Boolean) {
        view?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /** VISIBLE, or [hiddenVisibility] (INVISIBLE or GONE); [animate] fades between them. */
    @JvmStatic
    fun setVisibility(view: View?, visible: Boolean, hiddenVisibility: Int, animate: Boolean) {
        // Returns when the view already has the target visibility, so a running fade is not
        // restarted and no new fade begins.
        if (view == null) return
        val target = if (visible) View.VISIBLE else hiddenVisibility
        if (view.visibility == target) return
        if (!animate) {
            view.visibility = target
            return
        }
        // A cancelled ViewPropertyAnimator does not run its withEndAction, so cancelling here
        // keeps an earlier hide from overriding a show.
        view.animate().cancel()
        if (visible) {
            // The view starts fully transparent so that the show fades in from nothing.
            view.alpha = 0f
            view.visibility = View.VISIBLE
            view.animate().alpha(1f).setDuration(FADE_MS).start()
        } else {
            // The view stays VISIBLE while it fades and only takes the hidden visibility at the
            // end.
            view.animate().alpha(0f).setDuration(FADE_MS).withEndAction {
                view.visibility = target
                // Alpha is set back to 1 so a later show without animation is opaque.
                view.alpha = 1f
            }.start()
        }
    }

    @JvmStatic
    fun setVisibleOrGone(view: View?, visible: Boolean, hiddenVisibility: Int, animate: Boolean) =
        setVisibility(view, visible, hiddenVisibility, animate)

    /** Shows or hides (GONE) the view with the platform fade animation. */
    @JvmStatic
    fun setShown(view: View?, shown: Boolean, activity: Activity) {
        // An INVISIBLE view counts as not shown, so showing it plays the fade-in.
        if (view == null || (view.visibility == View.VISIBLE) == shown) return
        view.startAnimation(AnimationUtils.loadAnimation(activity, if (shown) android.R.anim.fade_in else android.R.anim.fade_out))
        view.visibility = if (shown) View.VISIBLE else View.GONE
    }

    @JvmStatic
    fun setAlpha(view: View?, alpha: Float) {
        view?.alpha = alpha
    }

    /** Sets the text; with [hideIfEmpty] the view is GONE while the text is empty and VISIBLE otherwise. */
    @JvmStatic
    fun setText(textView: TextView?, text: CharSequence?, hideIfEmpty: Boolean) {
        if (textView == null) return
        textView.text = text
        // Only null or empty text hides the view; text that is all whitespace keeps it visible.
        if (hideIfEmpty) setVisible(textView, !text.isNullOrEmpty())
    }

    @JvmStatic
    fun setText(parent: View?, textViewId: Int, text: CharSequence?, hideIfEmpty: Boolean) =
        setText(parent?.findViewById<TextView>(textViewId), text, hideIfEmpty)

    @JvmStatic
    fun setChildText(parent: View?, textViewId: Int, text: CharSequence?, hideIfEmpty: Boolean) =
        setText(parent, textViewId, text, hideIfEmpty)

    /** Renders [html] with working links. */
    @JvmStatic
    fun setHtmlText(parent: View?, textViewId: Int, html: String?, hideIfEmpty: Boolean) {
        val textView = parent?.findViewById<TextView>(textViewId) ?: return
        // Null html passes null text, which hides the view when hideIfEmpty is set. Legacy mode
        // separates block elements with blank lines.
        setText(textView, html?.let { HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_LEGACY) }, hideIfEmpty)
        // Without LinkMovementMethod the spans are drawn but taps on links do nothing. It is set
        // even when the text is null.
        textView.movementMethod = LinkMovementMethod.getInstance()
    }

    @JvmStatic
    fun setTextColor(parent: View?, textViewId: Int, color: Int) {
        parent?.findViewById<TextView>(textViewId)?.setTextColor(color)
    }

    @JvmStatic
    fun setTextColor(parent: View?, textViewId: Int, color: String?) = setTextColor(parent, textViewId, ColorUtils.parseColor(color))

    /** Text size in pixels. */
    @JvmStatic
    fun setTextSize(parent: View?, textViewId: Int, sizePx: Float) {
        // COMPLEX_UNIT_PX applies the size as given, without density or font scaling.
        parent?.findViewById<TextView>(textViewId)?.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx)
    }

    /** Text colour, and the same colour (faded) for the press ripple of the button's background. */
    @JvmStatic
    fun setTextColorAndBackground(button: Button?, color: String?) {
        if (button == null) return
        val colorInt = ColorUtils.parseColor(color)
        button.setTextColor(colorInt)
        (button.background as? RippleDrawable)?.setColor(ColorStateList.valueOf(ColorUtils.withAlpha(colorInt, RIPPLE_ALPHA)))
    }

    /** Tints an image view's image, or else the view's background. */
    @JvmStatic
    fun setTint(view: View?, color: Int) {
        if (view == null) return
        val tint = ColorStateList.valueOf(color)
        // An ImageView with no drawable falls through to the background tint.
        if (view is ImageView && view.drawable != null) {
            ImageViewCompat.setImageTintList(view, tint)
        } else {
            ViewCompat.setBackgroundTintList(view, tint)
        }
    }

    @JvmStatic
    fun tint(view: View?, color: String?) = setTint(view, ColorUtils.parseColor(color))

    @JvmStatic
    fun tintView(view: View?, color: Int) = setTint(view, color)

    @JvmStatic
    fun setProgressTint(seekBar: SeekBar?, color: Int) {
        seekBar?.progressTintList = ColorStateList.valueOf(color)
    }

    @JvmStatic
    fun setThumbTint(seekBar: SeekBar?, color: Int) {
        seekBar?.thumbTintList = ColorStateList.valueOf(color)
    }

    /** Scrollable tabs that start at the leading edge, or fixed tabs that share the width. */
    @JvmStatic
    fun applyStyle(tabLayout: TabLayout?, scrollable: Boolean) {
        if (tabLayout == null) return
        // The tab mode and gravity are set together so that scrollable tabs start-align and fixed
        // tabs fill the width.
        tabLayout.tabMode = if (scrollable) TabLayout.MODE_SCROLLABLE else TabLayout.MODE_FIXED
        tabLayout.tabGravity = if (scrollable) TabLayout.GRAVITY_START else TabLayout.GRAVITY_FILL
    }

    /** Side margins on the binding's root, each the ratio in [ratioRes] of the screen's shorter side. */
    @JvmStatic
    fun applyMarginPercent(binding: ViewDataBinding?, ratioRes: Int) {
        val root = binding?.root ?: return
        // Does nothing when the root has no margin params, such as when its parent does not
        // support margins.
        val params = root.layoutParams as? ViewGroup.MarginLayoutParams ?: return
        val metrics = DeviceInfo.getDisplayMetrics()
        // The shorter side keeps the margin the same in portrait and landscape. For example, a
        // shorter side of 1080 px with a ratio of 0.05 gives 54 px on each side.
        val margin = (min(metrics.widthPixels, metrics.heightPixels) * ActivityUtils.getDimensionRatio(ratioRes)).roundToInt()
        params.marginStart = margin
        params.marginEnd = margin
        // Assigning the params back makes the view lay itself out again with the new margins.
        root.layoutParams = params
    }
}
