package com.lanmetra.thechurchapp.api;

import com.lanmetra.thechurchapp.handlers.common.ActionHandler;

import org.xml.sax.SAXException;

/**
 * Reads a downloaded document into the handler that requested it.
 */
public interface ContentParser {
    /**
     * Malformed content is reported as a SAXException.
     */
    void parse(String content, ActionHandler handler) throws SAXException;
}
