package com.lanmetra.thechurchapp.handlers.favorites;

/**
 * Status of a favorites operation; only ACTION_PENDING marks work in progress.
 */
public enum FavoritesStatus {
    UNKNOWN, // intentionally unspecified
    ACTION_PENDING, // an action such as add/remove is in progress
    ERROR_DEFAULT, // generic error
    ERROR_AUTH, // error from auth provider
    READY_FOR_ACTION, // not currently processing any action
    NONE
}
