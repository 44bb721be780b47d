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
    private lateinit var buttonFrame: FrameLayout
    private lateinit var buttonLayout: View
    private lateinit var buttonText: TextView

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

    /**
     * Without attrs (code construction) no style is read, the type stays HEIGHT_54 and no size or
     * background is set.
     */
    private fun commonInit(context: Context?, attrs: AttributeSet?) {
        buttonLayout = LayoutInflater.from(context).inflate(R.layout.kit_button, this)
        buttonFrame = buttonLayout.findViewById<View>(R.id.kit_button_frame) as FrameLayout
        buttonText = buttonLayout.findViewById<View>(R.id.kit_button_text) as TextView
        if (attrs != null) {
            val a = context?.obtainStyledAttributes(attrs, R.styleable.Kit)
            // A null TypedArray falls back to 0, which is transparent.
            buttonText.setTextColor(a?.getColor(4, Color.BLACK) ?: 0)
            buttonText.text = a?.getString(3)
            // The size is read in pixels and applied as PX so density is not applied twice; 5 is
            // the index of the size attribute.
            buttonText.setTextSize(
                TypedValue.COMPLEX_UNIT_PX, a?.getDimensionPixelSize(
                    5,
                    context?.resources?.getDimensionPixelSize(R.dimen.kit_button_default_text_size) ?: 0
                )?.toFloat() ?: 0F
            )
            val font: String? = a?.getString(2)
            if (font != null) {
                val typeface = Typeface.create(font, Typeface.NORMAL)
                buttonText.setTypeface(typeface)
            }
            // Index 1 maps straight onto ButtonHeight ordinals: 0 is HEIGHT_54, 1 is HEIGHT_44;
            // out-of-range values keep the default.
            val height = a?.getInteger(1, 0) ?: 0
            val buttonHeights = ButtonHeight.values()
            if (height >= 0 && height < buttonHeights.size) {
                buttonType = ButtonHeight.values()[height]
            }
            val buttonHeight: Int
            val backgroundResource: Int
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
            val params: ViewGroup.LayoutParams = buttonFrame.getLayoutParams()
            params.width = LayoutParams.MATCH_PARENT
            params.height = buttonHeight
            buttonFrame.setLayoutParams(params)
            if (backgroundResource != -1) {
                buttonFrame.background = context?.let { ContextCompat.getDrawable(it, backgroundResource) }
            }
            // Must come after the background drawable is set, because setBackgroundColor tints
            // buttonFrame's background.
            setBackgroundColor(a?.getColor(0, Color.WHITE) ?: 0)
            a?.recycle()
        }
    }

    /**
     * Tints the rounded frame instead of painting this layout, so the rounded shape is kept; needs
     * buttonFrame to have a background.
     */
    override fun setBackgroundColor(color: Int) {
        val button = DrawableCompat.wrap(
            buttonFrame.background
        ).mutate()
        DrawableCompat.setTint(
            button,
            color
        )
        buttonFrame.background = button
    }

    fun setText(text: String) {
        buttonText.text = text
    }

    fun setImage(imageResource: Int) {
        // Puts the image at the start of the label; 0 clears the other sides.
        buttonText.setCompoundDrawablesWithIntrinsicBounds(imageResource, 0, 0, 0)
    }

    enum class ButtonHeight { HEIGHT_54, HEIGHT_44 }
}
