/*
 * Fullscreen activity for reader posts that, after the base layout pass, pins the fragment
 * container to the top of its parent.
 */
package com.lanmetra.thechurchapp.handlers.reader

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.lanmetra.thechurchapp.FullscreenFragmentActivity
import com.lanmetra.thechurchapp.valleyfamilychurch.R

class ReaderPostActivity : FullscreenFragmentActivity() {
    public override fun adjustLayout() {
        super.adjustLayout()
        val fragmentContainer = findViewById<View>(R.id.fragment_container)
        // Only ConstraintLayout params are changed; with any other layout the container stays as
        // the base class laid it out.
        val layoutParams = fragmentContainer.layoutParams as? ConstraintLayout.LayoutParams
        if (layoutParams != null) {
            layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
        }
        if (layoutParams != null) {
            layoutParams.topToBottom = ConstraintLayout.LayoutParams.UNSET
        }
        if (layoutParams != null) {
            fragmentContainer.layoutParams = layoutParams
        }
    }
}
