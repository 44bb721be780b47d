package com.lanmetra.thechurchapp.handlers.common;

/**
 * App states that have a navigation item of their own in the app setup.
 */
public enum NavigationState {
    /**
     * The only state with a navigation item of its own.
     */
    LOADING
}
