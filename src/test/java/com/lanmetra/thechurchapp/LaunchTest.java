/*
 * Robolectric tests of the main screen's launch. The expected tab titles come from the `<name>`
 * elements of the same structure file the stub server serves, and the bar colors from the loaded
 * display palettes. The toolbar must show only its title, with the cast button tinted by the top
 * bar accent. Other tests check the fallbacks: four placeholder tabs when loading fails, no change
 * when an error follows a good load, a restored tab index past the end, and a cap of five bottom
 * tabs.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;

import com.lanmetra.testing.AppDriver;
import com.lanmetra.testing.ContentServerProcess;
import com.lanmetra.thechurchapp.dataObjects.AppLoadContext;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.handlers.common.ContentItem;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.valleyfamilychurch.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.cast.TintableMediaRouteActionProvider;

import java.io.IOException;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @BeforeClass
    public static void startServer() throws Exception {
        // Launching reads the app's structure and content from this server, so it starts once
        // before any test.
        ContentServerProcess.start();
    }

    @Test
    public void launchShowsTheStructuresTabsAndTheFirstTabsRows() throws Exception {
        Activity activity = AppDriver.launch(null);

        assertTrue(activity instanceof MainActivity);
        List<String> expected = new ArrayList<>();
        // A non-greedy group keeps two `<name>` elements on one line separate. Every match is kept
        // in file order, and that order is what the tab titles must follow.
        Matcher names = Pattern.compile("<name>(.*?)</name>")
                .matcher(new String(Files.readAllBytes(Paths.get("stubs/server/content/apps/VP6NFC/structure.xml"))));
        while (names.find()) expected.add(names.group(1));
        assertEquals(expected, AppDriver.tabTitles(activity));
        DisplayOptions options = ApplicationInstance.getCurrentInstance().displayOptions;
        // Both sides go through `AppDriver.hex`, so the palette's int color and the view's
        // background compare as the same text form.
        assertEquals(AppDriver.hex(options.getPalette("topBar").getPrimaryColor()),
                AppDriver.backgroundColor(activity.findViewById(R.id.top_bar_background)));
        assertEquals(AppDriver.hex(options.getPalette("bottomBar").getPrimaryColor()),
                AppDriver.backgroundColor(activity.findViewById(R.id.bottom_tabbar)));
        // The tabs appear before their content, so this waits until the selected first tab has
        // produced some row texts.
        assertTrue(AppDriver.pump(() -> !AppDriver.selectedTabTexts((MainActivity) activity).isEmpty(), 10000));

        Toolbar toolbar = activity.findViewById(R.id.main_toolbar);
        List<String> toolbarTexts = new ArrayList<>();
        AppDriver.collectTexts(toolbar, toolbarTexts);
        // Only the title may show as text in the toolbar; any other visible text makes the list
        // longer and fails the test.
        assertEquals(List.of(((TextView) activity.findViewById(R.id.actionbar_title)).getText().toString()), toolbarTexts);
        MenuItem cast = null;
        // Finds the menu item whose action provider is the tintable media route provider. If
        // several match, the last one wins; if none matches, `cast` stays null and the assertions
        // below fail.
        for (int i = 0; i < toolbar.getMenu().size(); i++) {
            if (MenuItemCompat.getActionProvider(toolbar.getMenu().getItem(i)) instanceof TintableMediaRouteActionProvider) cast = toolbar.getMenu().getItem(i);
        }
        int accent = options.getPalette("topBar").getPrimaryAccentColor();
        // The provider's foreground and the item's icon tint must both equal the top bar's primary
        // accent color.
        assertEquals(accent, ((TintableMediaRouteActionProvider) MenuItemCompat.getActionProvider(cast)).getForegroundColor());
        assertEquals(accent, MenuItemCompat.getIconTintList(cast).getDefaultColor());
    }

    @Test
    public void aFailedLoadShowsFourPlaceholderTabsButKeepsLoadedContent() throws Exception {
        // The load for this app key is expected to fail, which makes the activity fall back to
        // placeholder tabs.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("appKey", "NOSUCHAPP");
        MainActivity missing = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // `getInitialized` turns true once the activity has settled, here after the failed load,
        // allowing up to 15000.
        assertTrue(AppDriver.pump(missing::getInitialized, 15000));
        assertEquals(4, AppDriver.tabTitles(missing).size());

        MainActivity loaded = (MainActivity) AppDriver.launch(null);
        List<String> tabs = AppDriver.tabTitles(loaded);
        // An error reported after a good load is delivered straight to the activity. It must leave
        // the tabs already built from the loaded structure in place.
        loaded.onAppLoadError(ApplicationInstance.getCurrentInstance(), AppLoadContext.Structure, new IOException("down"));
        assertEquals(tabs, AppDriver.tabTitles(loaded));
    }

    @Test
    public void aSavedTabPastTheStructuresTabsRestoresWithoutACrash() throws Exception {
        int tabs = AppDriver.tabTitles(AppDriver.launch(null)).size();
        Bundle saved = new Bundle();
        // Saves a selected index three past the last real tab, so restoring must ignore or clamp
        // it instead of indexing past the end.
        saved.putInt("selected_index", tabs + 3);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("appKey", "VP6NFC");
        // `setup(saved)` hands the bundle to the activity as its saved state, as after process
        // death.
        MainActivity restored = Robolectric.buildActivity(MainActivity.class, intent).setup(saved).get();
        assertTrue(AppDriver.pump(restored::getInitialized, 15000));
        // The same tab count as a normal launch shows no tabs were added and no index error was
        // raised.
        assertEquals(tabs, AppDriver.tabTitles(restored).size());
    }

    @Test
    public void theBottomBarShowsAtMostFiveTabs() throws Exception {
        MainActivity activity = (MainActivity) AppDriver.launch(null);
        List<ContentItem> items = new ArrayList<>();
        // Six items, one more than the bar may show.
        for (int i = 0; i < 6; i++) {
            ContentItem item = new ContentItem();
            item.setName("Tab " + i);
            // A "list" handler with no feed is enough for an item to count as a tab.
            item.setNavigationHandler(NavigationHandler.CreateHandler("list", (String) null));
            items.add(item);
        }
        activity.getNavigator().replaceItems(items, 0);
        // Gives the bar time to rebuild from the new items before reading its titles.
        AppDriver.pump(() -> false, 300);
        // The first five items stay in order, and the sixth is left out.
        assertEquals(List.of("Tab 0", "Tab 1", "Tab 2", "Tab 3", "Tab 4"), AppDriver.tabTitles(activity));
    }
}
