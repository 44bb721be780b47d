package com.lanmetra.thechurchapp.handlers.liveChat

import android.view.Menu
import com.lanmetra.thechurchapp.FragmentHostActivity

/**
 * Hosts the live chat screen, which brings its own toolbar.
 */
class LiveChatActivity : FragmentHostActivity() {

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        return true
    }
}
