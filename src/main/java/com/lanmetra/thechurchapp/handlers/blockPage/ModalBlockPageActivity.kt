/*
 * Host activity for MODAL block pages. It behaves like the full-screen fragment activity but uses
 * the modal_fragment_host_activity layout.
 */
package com.lanmetra.thechurchapp.handlers.blockPage

import com.lanmetra.thechurchapp.FullscreenFragmentActivity
import com.lanmetra.thechurchapp.valleyfamilychurch.R

class ModalBlockPageActivity : FullscreenFragmentActivity() {

    override fun getLayoutResId(): Int {
        return R.layout.modal_fragment_host_activity
    }

}
