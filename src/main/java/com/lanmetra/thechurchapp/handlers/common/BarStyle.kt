package com.lanmetra.thechurchapp.handlers.common

/**
 * The bar style React Native sends is the top bar style under another name.
 */
typealias BarStyle = TopBarStyle
