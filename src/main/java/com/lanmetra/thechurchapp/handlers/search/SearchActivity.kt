/*
 * Fragment host used for search whose options-menu preparation returns true without calling the
 * base implementation.
 */
package com.lanmetra.thechurchapp.handlers.search

import android.view.Menu
import com.lanmetra.thechurchapp.FragmentHostActivity

class SearchActivity : FragmentHostActivity() {
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Skips the default menu preparation.
        return true
    }
}
