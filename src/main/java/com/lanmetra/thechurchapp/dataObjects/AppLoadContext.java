package com.lanmetra.thechurchapp.dataObjects;

/**
 * The step of an app load that failed: its setup or its navigation structure.
 */
public enum AppLoadContext {
    /**
     * A setup failure does not stop the structure from loading.
     */
    Setup,
    Structure
}
