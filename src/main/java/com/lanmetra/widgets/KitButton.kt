/*
 * Button widget that inflates its own layout and styles it from the Kit XML attributes: text, text
 * color, size, font, one of two height variants with a matching rounded background, and a
 * background tint. All three constructors go through commonInit; without attributes it only
 * inflates and binds the views, leaving height and background as the layout defines them.
 * setBackgroundColor tints whatever drawable the frame holds, so it needs commonInit to have bound
 * buttonFrame first, and commonInit calls it last, after the rounded background is in place.
 * setText and setImage change the label later.
 */
package com.lanmetra.widgets

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.lanmetra.thechurchapp.valleyfamilychurch.R
import com.lanmetra.util.ViewHelper

class KitButton : FrameLayout {
    /**
     * The three lateinit views are set in commonInit; reading them before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var buttonFrame: FrameLayout
    private lateinit var buttonLayout: View
    private lateinit var buttonText: TextView

    /**
     * Stays HEIGHT_54 unless kitButtonHeight holds a valid ordinal.
     */
    private var buttonType = ButtonHeight.HEIGHT_54

    constructor(context: Context) : super(context) {
        commonInit(context, null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        commonInit(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        commonInit(context, attrs)
    }

    private fun commonInit(context: Context?, attrs: AttributeSet?) {
        // With a non-null root, inflate attaches the layout to this view and returns the root, so
        // buttonLayout is this KitButton and the lookups below search its children.
        buttonLayout = LayoutInflater.from(context).inflate(R.layout.kit_button, this)
        buttonFrame = buttonLayout.findViewById<FrameLayout>(R.id.kit_button_frame)
        buttonText = buttonLayout.findViewById<TextView>(R.id.kit_button_text)
        if (attrs != null) {
            val a = context?.obtainStyledAttributes(attrs, R.styleable.Kit)
            // The 0 fallback, a transparent color, applies only when context is null and no
            // TypedArray was obtained.
            buttonText.setTextColor(a?.getColor(R.styleable.Kit_kitTextColor, Color.BLACK) ?: 0)
            buttonText.text = a?.getString(R.styleable.Kit_kitText)
            // The size is read in pixels and applied as PX so density is not applied twice.
            buttonText.setTextSize(
                TypedValue.COMPLEX_UNIT_PX, a?.getDimensionPixelSize(
                    R.styleable.Kit_kitTextSize,
                    context?.resources?.getDimensionPixelSize(R.dimen.kit_button_default_text_size) ?: 0
                )?.toFloat() ?: 0F
            )
            val font: String? = a?.getString(R.styleable.Kit_kitFont)
            if (font != null) {
                val typeface = Typeface.create(font, Typeface.NORMAL)
                buttonText.setTypeface(typeface)
            }
            // kitButtonHeight maps straight onto ButtonHeight ordinals: 0 is HEIGHT_54, 1 is HEIGHT_44;
            // out-of-range values keep the default.
            val height = a?.getInteger(R.styleable.Kit_kitButtonHeight, 0) ?: 0
            val buttonHeights = ButtonHeight.values()
            if (height >= 0 && height < buttonHeights.size) {
                buttonType = ButtonHeight.values()[height]
            }
            val buttonHeight: Int
            val backgroundResource: Int
            // For example, kitButtonHeight 1 selects HEIGHT_44, so the frame gets
            // button_rounded_44 and a height of 44 dp converted to pixels.
            when (buttonType) {
                ButtonHeight.HEIGHT_54 -> {
                    backgroundResource = R.drawable.button_rounded_54
                    buttonHeight = ViewHelper.dpToPx(54.0)
                }
                ButtonHeight.HEIGHT_44 -> {
                    backgroundResource = R.drawable.button_rounded_44
                    buttonHeight = ViewHelper.dpToPx(44.0)
                }
                else -> {
                    buttonHeight = 0
                    backgroundResource = -1
                }
            }
            // Reuses the frame's params from the inflated layout: the width fills the KitButton
            // and the height is fixed by the chosen variant.
            val params: ViewGroup.LayoutParams = buttonFrame.getLayoutParams()
            params.width = LayoutParams.MATCH_PARENT
            params.height = buttonHeight
            buttonFrame.setLayoutParams(params)
            if (backgroundResource != -1) {
                buttonFrame.background = context?.let { ContextCompat.getDrawable(it, backgroundResource) }
            }
            // Runs after the rounded drawable is set, so the tint, white by default, colors that
            // shape rather than the whole view.
            setBackgroundColor(a?.getColor(R.styleable.Kit_kitBackgroundColor, Color.WHITE) ?: 0)
            a?.recycle()
        }
    }

    /**
     * mutate gives this view its own drawable state, so the tint does not spread to other views
     * that share the same drawable resource.
     */
    override fun setBackgroundColor(color: Int) {
        val drawable = DrawableCompat.wrap(
            buttonFrame.background
        ).mutate()
        DrawableCompat.setTint(
            drawable,
            color
        )
        buttonFrame.background = drawable
    }

    fun setText(text: String) {
        buttonText.text = text
    }

    /**
     * Puts the image at the start of the text and clears the other three sides; passing 0 removes
     * the image.
     */
    fun setImage(imageResource: Int) {
        buttonText.setCompoundDrawablesWithIntrinsicBounds(imageResource, 0, 0, 0)
    }

    /**
     * Declaration order matters because kitButtonHeight is read as an ordinal into this enum.
     */
    enum class ButtonHeight { HEIGHT_54, HEIGHT_44 }
}
