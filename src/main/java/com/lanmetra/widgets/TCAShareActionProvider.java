package com.lanmetra.widgets;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.ShareActionProvider;
import androidx.core.view.MenuItemCompat;

import com.lanmetra.thechurchapp.valleyfamilychurch.R;
import com.lanmetra.util.SharingData;

/**
 * Share action (menuitem_share) for a menu, offering an item's sharing data to other apps.
 */
public class TCAShareActionProvider extends ShareActionProvider {
    public TCAShareActionProvider(Context context) {
        super(context);
    }

    /**
     * Replaces the menu's share item; without share content there is none. Returns the item.
     */
    public static MenuItem setup(Context context, Menu menu, SharingData sharingData, OnShareTargetSelectedListener listener) {
        // The old item is removed first, so repeated setup calls never leave two, and missing
        // content leaves none.
        menu.removeItem(R.id.menuitem_share);
        if (sharingData == null || !sharingData.hasShareContent()) {
            return null;
        }
        // The same id is reused so the next setup finds and removes this item.
        MenuItem item = menu.add(Menu.NONE, R.id.menuitem_share, Menu.NONE, R.string.share);
        item.setIcon(R.drawable.appmenu_button_share);
        // It is always an action, so the provider's button sits in the bar.
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        TCAShareActionProvider provider = new TCAShareActionProvider(context);
        provider.setShareIntent(sharingData.createIntent());
        provider.setOnShareTargetSelectedListener(listener);
        MenuItemCompat.setActionProvider(item, provider);
        return item;
    }
}
