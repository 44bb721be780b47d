/*
 * Delivers a pending module command once the React context has initialized, emitting it as a
 * ModuleCommand event and then removing itself so it fires only once.
 */
package com.lanmetra.thechurchapp

import com.facebook.react.ReactInstanceManager
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap

internal class ModuleCommandReadyListener(private val moduleCommand: WritableMap, private val reactInstance: ReactInstanceManager) : ReactInstanceManager.ReactInstanceEventListener {
    override fun onReactContextInitialized(reactContext: ReactContext) {
        ReactPlatformBridge.emitToJs(reactContext, "ModuleCommand", moduleCommand)
        reactInstance.removeReactInstanceEventListener(this)
    }
}
