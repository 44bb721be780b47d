/*
 * Hosts chat screens; preparing the options menu skips the superclass and always shows it.
 */
package com.lanmetra.thechurchapp.handlers.chat

import android.view.Menu
import com.lanmetra.thechurchapp.FragmentHostActivity

class ChatActivity : FragmentHostActivity() {

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        return true
    }
}
