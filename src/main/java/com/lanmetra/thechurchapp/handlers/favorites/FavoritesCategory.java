/*
 * Kinds of favorites; the adapter reads rows from the APPS category.
 */
package com.lanmetra.thechurchapp.handlers.favorites;

public enum FavoritesCategory {
    UNKNOWN, // intentionally unspecified
    APPS,
    MEDIA_ITEMS,
    MEDIA_SERIES,
    NONE
}
