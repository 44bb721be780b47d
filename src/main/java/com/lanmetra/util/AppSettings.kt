package com.lanmetra.util

import java.lang.reflect.Type

/**
 * App-wide settings: the application instance type to create and the root app's constants.
 */
open class AppSettings {
    /**
     * Open, so a subclass can name a different type to create.
     */
    open val applicationInstanceType: Type = ApplicationInstance::class.java
    /**
     * Starts empty and is mutable.
     */
    val constants: MutableMap<String, Any?> = HashMap()
}
