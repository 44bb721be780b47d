package com.lanmetra.thechurchapp.handlers.favorites;

import com.lanmetra.thechurchapp.handlers.table.TableRow;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps one category of the user's favorites as table rows; listeners hear of changes through
 * "favoritesEvent" local broadcasts carrying an "eventType".
 */
public class FavoritesHandler {

    public enum FavoritesEventType {
        REFRESHED
    }

    public final FavoritesCategory category;

    public List<TableRow> tableRows = new ArrayList<>();

    public FavoritesHandler(FavoritesCategory category) {
        this.category = category;
    }

    public void refresh() {
        throw new UnsupportedOperationException("#8");
    }
}
