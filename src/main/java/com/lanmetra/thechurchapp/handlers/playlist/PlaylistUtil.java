package com.lanmetra.thechurchapp.handlers.playlist;

import java.util.List;

/**
 * Helpers for lists of PlaylistItem.
 */
public final class PlaylistUtil {

    private PlaylistUtil() {}

    /**
     * True when both lists hold matching items in the same order.
     */
    public static boolean comparePlaylist(List<PlaylistItem> first, List<PlaylistItem> second) {
        // If either list is null or the sizes differ, the lists match only when both are the same
        // reference, so two nulls match.
        if (first == null || second == null || first.size() != second.size()) {
            return first == second;
        }
        for (int i = 0; i < first.size(); i++) {
            PlaylistItem item = first.get(i);
            // A null entry matches only a null entry at the same index.
            if (item == null ? second.get(i) != null : !item.matches(second.get(i))) {
                return false;
            }
        }
        return true;
    }
}
