package com.lanmetra.thechurchapp

import android.os.Bundle

/**
 * The main screen of a sub-app, a separate activity so the root app's main screen stays beneath it.
 * While the sub-app loads it shows the loading view, whose cancel button returns to the saved app.
 */
class SubAppMainActivity : MainActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The loading view is shown after MainActivity's own set-up, on every creation.
        showLoadingView()
    }
}
