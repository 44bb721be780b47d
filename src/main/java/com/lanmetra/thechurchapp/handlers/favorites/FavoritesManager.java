package com.lanmetra.thechurchapp.handlers.favorites;

/**
 * The app's favorites registry, created once by AppRuntime.
 */
public class FavoritesManager extends FavoritesHandlerRegistry {
}
