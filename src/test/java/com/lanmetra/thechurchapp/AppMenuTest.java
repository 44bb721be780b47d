/*
 * Drives the side menu of the launched main screen against the shared content server. It checks
 * that the menu rows match the bottom tabs and use the side-menu palette, and that the favorites
 * list loads and rebuilds on a favoritesEvent broadcast. It also checks that the favorites header
 * and its margin row depend on the root app's searchEnabled setting, and covers the chat badge,
 * the marks on the selected row, and the back key. Helpers open the menu, gather the shown texts
 * and find rows by their TableRow tag. Tests that change shared state, such as the favorites rows
 * or the root setup, put it back in finally.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanmetra.testing.AppDriver;
import com.lanmetra.testing.ContentServerProcess;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.favorites.FavoritesCategory;
import com.lanmetra.thechurchapp.handlers.favorites.FavoritesHandler;
import com.lanmetra.thechurchapp.handlers.favorites.FavoritesHandlerRegistry;
import com.lanmetra.thechurchapp.handlers.search.SearchHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.thechurchapp.valleyfamilychurch.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.widgets.DrawableIconWithBadge;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The side menu: rows, favorite apps, chat badge and back key. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class AppMenuTest {
    /**
     * Shared by every test; it also serves the setup.json that setRootSearchEnabled rewrites.
     */
    private static ContentServerProcess server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ContentServerProcess.start();
    }

    /**
     * Clicks the toolbar menu button, settles the screen and asserts the menu is open, so callers
     * can rely on it.
     */
    private static void openMenu(BaseActivity activity) {
        activity.findViewById(R.id.app_menu_button).performClick();
        AppDriver.settle(activity);
        assertTrue(activity.isAppMenuOpen());
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        AppDriver.collectTexts(view, texts);
        return texts;
    }

    /**
     * Looks only at the list's attached children, so a row scrolled off screen is not found; the
     * tall qualifier leaves room for every sample row. A missing row fails with the list's texts
     * in the message.
     */
    private static View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child.getTag() instanceof TableRow && name.equals(((TableRow) child.getTag()).getName())) return child;
        }
        throw new AssertionError("no row " + name + " in " + texts(list));
    }

    /**
     * Assumes the menu view's first child is its RecyclerView of rows; the cast fails if the
     * layout changes.
     */
    private static RecyclerView menuRows(MainActivity main) {
        return (RecyclerView) ((ViewGroup) main.getAppMenu().getMenuView()).getChildAt(0);
    }

    /**
     * The list fills after the menu opens, so this waits up to 10 s for the Youth Ministry sample
     * app before returning it.
     */
    private static RecyclerView favoritesShown(BaseActivity activity) {
        RecyclerView favorites = activity.findViewById(R.id.favorites_list);
        assertTrue(AppDriver.pump(() -> texts(favorites).contains("Youth Ministry"), 10000));
        return favorites;
    }

    /**
     * Each call takes the next started intent off the shadow application's queue, so a second call
     * returns a different intent.
     */
    private static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Re-applies the served setup with only the searchEnabled value changed. The replace matches
     * that exact spacing, and calling with true restores the served value.
     */
    private static void setRootSearchEnabled(boolean enabled) throws Exception {
        try (InputStream in = new URL(server.baseUrl + "apps/VP6NFC/setup.json").openStream()) {
            String setup = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            ApplicationInstance.getRootInstance().applySetup(setup.replace("\"searchEnabled\": true", "\"searchEnabled\": " + enabled));
        }
    }

    /**
     * Sends the REFRESHED favorites event through the local broadcast manager, then pumps for 300
     * ms so the list can rebuild.
     */
    private static void broadcastRefreshed() {
        Intent event = new Intent("favoritesEvent").putExtra("eventType", FavoritesHandler.FavoritesEventType.REFRESHED);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(event);
        AppDriver.pump(() -> false, 300);
    }

    @Test
    public void theMenuButtonOpensTheAppsRowsInTheSideMenuColoursAndARowOpensItsTab() throws Exception {
        MainActivity main = (MainActivity) AppDriver.launch(null);
        openMenu(main);

        ColorPalette side = ApplicationInstance.getCurrentInstance().displayOptions.getPalette("sideMenu");
        // The menu background is compared as a hex string with the palette's primary colour.
        assertEquals(AppDriver.hex(side.getPrimaryColor()), AppDriver.backgroundColor(main.getAppMenu().getMenuView()));
        RecyclerView rows = menuRows(main);
        // The menu rows show the same titles as the bottom tabs, in the same order.
        assertEquals(AppDriver.tabTitles(main), texts(rows));
        assertEquals(side.getPrimaryAccentColor(), ((TextView) row(rows, "Gallery").findViewById(R.id.row_name)).getCurrentTextColor());

        row(rows, "Gallery").performClick();
        AppDriver.settle(main);
        assertFalse(main.isAppMenuOpen());
        // Tapping Gallery closes the menu and selects tab position 1.
        assertEquals(1, main.getNavigator().getSelectedPosition());
    }

    @Test
    public void theFavoritesListShowsTheSampleAppsAndReloadsOnTheRefreshedEvent() throws Exception {
        MainActivity main = (MainActivity) AppDriver.launch(null);
        openMenu(main);
        RecyclerView favorites = favoritesShown(main);
        assertEquals(List.of("Favorites", "My churches", "Valley Family Church", "Youth Ministry"), texts(favorites));

        FavoritesHandler apps = FavoritesHandlerRegistry.getInstance().getHandler(FavoritesCategory.APPS);
        List<TableRow> loaded = apps.tableRows;
        try {
            // A new list holding only the row at index 2 replaces the loaded rows without changing
            // them, so finally can put them back.
            apps.tableRows = new ArrayList<>(loaded.subList(2, 3));
            broadcastRefreshed();
            assertEquals(List.of("Favorites", "Youth Ministry"), texts(favorites));
            row(favorites, "Youth Ministry").performClick();
            // A favorite app row starts an activity whose appKey extra is that app's key.
            assertEquals("SUBAPP1", started().getStringExtra("appKey"));
        } finally {
            apps.tableRows = loaded;
        }
    }

    @Test
    public void theFavoritesHeaderOffersSearchOnlyWhenTheSearchProviderHasNone() throws Exception {
        MainActivity main = (MainActivity) AppDriver.launch(null);
        openMenu(main);
        View header = favoritesShown(main).getChildAt(0);
        assertEquals("Favorites", ((TextView) header.findViewById(R.id.title)).getText().toString());
        // While the root app has search, the header is a plain Favorites title with no click
        // listener.
        assertFalse(header.findViewById(R.id.content_container).hasOnClickListeners());

        try {
            setRootSearchEnabled(false);
            NavigationHandler.navigate("list", server.baseUrl + "apps/VP6NFC/feeds/events.json", main);
            // navigate asks for the events list, and startNext starts that pushed screen.
            BaseActivity events = (BaseActivity) AppDriver.startNext();
            // A pushed screen's toolbar button is the up arrow; its menu still opens from the drawer.
            events.getAppMenu().open();
            AppDriver.settle(events);
            header = favoritesShown(events).getChildAt(0);
            // With root search off, the header on the pushed screen turns into Search. Tapping it
            // starts a SearchHandler that has media search disabled.
            assertEquals("Search", ((TextView) header.findViewById(R.id.title)).getText().toString());
            header.findViewById(R.id.content_container).performClick();
            SearchHandler search = started().getParcelableExtra(NavigationHandler.EXTRA_HANDLER);
            assertFalse(search.getMediaSearchEnabled());
        } finally {
            setRootSearchEnabled(true);
        }
    }

    @Test
    public void theChatButtonShowsTheUnreadCountJsReports() throws Exception {
        MainActivity main = (MainActivity) AppDriver.launch(null);
        // The unread count of 3 goes in through the bridge; the short pump lets the toolbar icon
        // update.
        ReactScreensTest.bridge().updateChatTotalUnreadNumber(3);
        AppDriver.pump(() -> false, 300);

        MenuItem chat = main.getToolbar().getMenu().findItem(R.id.menuitem_chat);
        assertTrue(chat.isVisible());
        assertEquals(3, ((DrawableIconWithBadge) chat.getIcon()).getCount());
        main.onOptionsItemSelected(chat);
        // Choosing the chat item starts ChatActivity.
        assertEquals("com.lanmetra.thechurchapp.handlers.chat.ChatActivity", started().getComponent().getClassName());
    }

    @Test
    public void favoritesPositionsShiftByTheMarginRowOnlyWithoutASearchProvider() throws Exception {
        MainActivity main = (MainActivity) AppDriver.launch(null);
        openMenu(main);
        RecyclerView favorites = favoritesShown(main);
        RecyclerView.Adapter<?> adapter = favorites.getAdapter();
        // Type 1 is the header and each app row is type 0: one header plus three rows.
        assertEquals(List.of(1, 0, 0, 0), types(adapter));
        try {
            setRootSearchEnabled(false);
            broadcastRefreshed();
            // Without search, a type 2 margin row goes in at position 1, so each later row moves
            // down one place and an extra FAVORITES text shows.
            assertEquals(List.of(1, 2, 0, 0, 0), types(adapter));
            assertEquals(List.of("Favorites", "FAVORITES", "My churches", "Valley Family Church", "Youth Ministry"), texts(favorites));
        } finally {
            setRootSearchEnabled(true);
        }
    }

    /**
     * Lists the view type of every adapter position, in order.
     */
    private static List<Integer> types(RecyclerView.Adapter<?> adapter) {
        List<Integer> types = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) types.add(adapter.getItemViewType(i));
        return types;
    }

    @Test
    public void theSelectedRowIsMarkedInTheMenuAndInTheFavorites() throws Exception {
        MainActivity main = (MainActivity) AppDriver.launch(null);
        // Item id 1 is the Gallery tab, so it becomes the selected row in the menu.
        main.getNavigator().getBottomTabBar().setSelectedItemId(1);
        openMenu(main);
        RecyclerView rows = menuRows(main);
        String tint = AppDriver.hex(ApplicationInstance.getCurrentInstance().getTintColor());
        // The selected row's indicator takes the app's tint colour and full alpha; unselected rows
        // get a transparent indicator and alpha 0.55.
        assertEquals(tint, AppDriver.backgroundColor(row(rows, "Gallery").findViewById(R.id.row_selected_indicator)));
        assertEquals(1f, row(rows, "Gallery").findViewById(R.id.row_alpha).getAlpha(), 0f);
        assertEquals("#00000000", AppDriver.backgroundColor(row(rows, "Home").findViewById(R.id.row_selected_indicator)));
        assertEquals(0.55f, row(rows, "Home").findViewById(R.id.row_alpha).getAlpha(), 0.001f);

        RecyclerView favorites = favoritesShown(main);
        ColorPalette theme = ApplicationInstance.getRootInstance().displayOptions.getPalette("theme");
        View home = row(favorites, "Valley Family Church");
        View other = row(favorites, "Youth Ministry");
        // In the favorites list, the home app uses the theme's primary accent and shows the home
        // indicator. Other apps use the secondary accent, and the section title has a letter
        // spacing of 0.1.
        assertEquals(theme.getPrimaryAccentColor(), ((TextView) home.findViewById(R.id.row_name)).getCurrentTextColor());
        assertEquals(theme.getSecondaryAccentColor(), ((TextView) other.findViewById(R.id.row_name)).getCurrentTextColor());
        assertTrue(home.findViewById(R.id.home_indicator).isShown());
        assertFalse(other.findViewById(R.id.home_indicator).isShown());
        assertEquals(0.1f, ((TextView) row(favorites, "My churches").findViewById(R.id.row_name)).getLetterSpacing(), 0.001f);
    }

    @Test
    public void theBackKeyClosesTheOpenMenuBeforeItLeavesTheScreen() throws Exception {
        MainActivity main = (MainActivity) AppDriver.launch(null);
        openMenu(main);
        // The first back press only closes the open menu; the screen stays.
        pressBack(main);
        AppDriver.settle(main);
        assertFalse(main.isAppMenuOpen());
        assertFalse(main.isFinishing());

        NavigationHandler.navigate("list", server.baseUrl + "apps/VP6NFC/feeds/events.json", main);
        FragmentHostActivity events = (FragmentHostActivity) AppDriver.startNext();
        events.getAppMenu().open();
        AppDriver.settle(events);
        // On a pushed screen too, back closes the open menu before the screen would leave.
        events.onBackPressed();
        AppDriver.settle(events);
        assertFalse(events.isAppMenuOpen());
        assertFalse(events.isFinishing());

        // With the main screen's menu closed, back now finishes the activity.
        pressBack(main);
        assertTrue(main.isFinishing());
    }

    /**
     * Sends a full down and up pair, since the platform handles the back key when it is released.
     */
    private static void pressBack(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
