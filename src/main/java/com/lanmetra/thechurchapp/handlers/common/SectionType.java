package com.lanmetra.thechurchapp.handlers.common;

/**
 * What a list row's indicator shows instead of an image: nothing special, a date or a position.
 */
public enum SectionType {
    /**
     * With NONE the row shows neither a date nor a position.
     */
    NONE,
    DATE,
    POSITION
}
