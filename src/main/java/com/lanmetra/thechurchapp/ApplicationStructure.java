package com.lanmetra.thechurchapp;

import com.lanmetra.thechurchapp.handlers.common.ContentItem;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

import java.util.List;

/**
 * An app's navigation structure: the tab items read from its structure document.
 */
public class ApplicationStructure extends NavigationHandler {

    public List<ContentItem> navigationItems;

    /**
     * A null or empty tab list counts as no content; loadStructure treats this as a failed load.
     */
    public boolean hasContent() {
        return navigationItems != null && !navigationItems.isEmpty();
    }
}
