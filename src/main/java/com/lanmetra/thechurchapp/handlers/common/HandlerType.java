package com.lanmetra.thechurchapp.handlers.common;

/**
 * The kind of screen or action a handler stands for.
 */
public enum HandlerType {
    /**
     * Each handler sets its value in its constructor, as MediaDetailHandler does.
     */
    App,
    Table,
    Playlist,
    MediaDetail,
    Subtabs,
    Bible,
    BlockPage,
    Chat,
    LiveChat,
    Search
}
