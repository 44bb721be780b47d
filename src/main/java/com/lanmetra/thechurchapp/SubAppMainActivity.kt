package com.lanmetra.thechurchapp

/**
 * The main screen of a sub-app, a separate activity so the root app's main screen stays beneath it.
 */
class SubAppMainActivity : MainActivity()
