package com.lanmetra.thechurchapp.handlers.reader;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.handlers.common.ContentHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.TopBarStyle;

import java.util.List;

/**
 * The "reader" handler: a post read from its feed (title, HTML body and a looping row of images),
 * shown fullscreen by ReaderPostActivity under a transparent top bar.
 */
public class ReaderHandler extends ContentHandler {

    /**
     * The JSON key for this type of handler
     */
    public static final String JSON_VALUE = "reader";

    @Expose
    public String body;

    @Expose
    public List<ImageSet> images;

    private HandlerFragment fragment;

    public ReaderHandler() {
        handlerName = JSON_VALUE;
        topBarStyle = TopBarStyle.TRANSPARENT;
    }

    @Override
    public Class<?> getTargetActivityClass() {
        return ReaderPostActivity.class;
    }

    @Override
    public HandlerFragment getFragment() {
        // Built on first use and reused until resetFragment drops it.
        if (fragment == null) {
            fragment = new ReaderPostFragment(this);
        }
        return fragment;
    }

    @Override
    public void resetFragment() {
        // The next getFragment call builds a new ReaderPostFragment for this handler.
        fragment = null;
    }
}
