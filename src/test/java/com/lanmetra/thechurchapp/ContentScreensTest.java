/*
 * UI and adapter tests that launch the app against the stub content server. They compare what the
 * screens show with the stub feed JSON read straight from disk, so expected texts follow the
 * fixtures. The UI tests cover the list, grid and subtab tabs, opening a row's screen and leaving
 * by back or up, and the connection bar for an unreachable feed. Unit-level checks cover
 * TableGridAdapter positions and column counts, and ImageSet's image choice. shownList selects a
 * bottom tab and pumps until its RecyclerView is shown with more than one child, which the UI
 * tests treat as the point where content is ready.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanmetra.testing.AppDriver;
import com.lanmetra.testing.ContentServerProcess;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.dataObjects.ListDisplayOptions;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.grid.TableGridAdapter;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.thechurchapp.valleyfamilychurch.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ImageLoader;
import com.lanmetra.util.ViewHelper;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import tableconfig.TableConfig;

@RunWith(RobolectricTestRunner.class)
public class ContentScreensTest {
    /**
     * A relative path, resolved against the test's working directory; both the fixtures and the
     * server's content come from here.
     */
    private static final String FEEDS = "stubs/server/content/apps/VP6NFC/feeds/";

    @BeforeClass
    public static void startServer() throws Exception {
        ContentServerProcess.start();
    }

    private static JsonObject feed(String name) throws Exception {
        // Decodes the file with the platform's default charset before parsing it as a JSON object.
        return JsonParser.parseString(new String(Files.readAllBytes(Paths.get(FEEDS + name)))).getAsJsonObject();
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        AppDriver.collectTexts(view, texts);
        return texts;
    }

    private static RecyclerView shownList(MainActivity main, int tab) {
        ((BottomNavigationView) main.findViewById(R.id.bottom_tabbar)).setSelectedItemId(tab);
        // A one-element array, so the lambda below can hand the found view back to the method.
        RecyclerView[] list = new RecyclerView[1];
        assertTrue(AppDriver.pump(() -> {
            View page = main.getNavigator().fragmentAt(tab, false).getView();
            list[0] = page == null ? null : page.findViewById(R.id.recycler_view);
            // The page may be missing while the fragment is still being built, so a null view is
            // retried rather than failing.
            return list[0] != null && list[0].isShown() && list[0].getChildCount() > 1;
        }, 10000));
        return list[0];
    }

    @Test
    public void theListTabShowsTheFeedsHeaderAndRows() throws Exception {
        MainActivity main = (MainActivity) AppDriver.launch(null);
        JsonObject list = feed("list.json");
        List<String> expected = new ArrayList<>();
        // Expected order is the header title, then the subtitle, then each item's name and
        // alternative in turn.
        expected.add(list.getAsJsonObject("header").get("title").getAsString());
        expected.add(list.getAsJsonObject("header").get("subtitle").getAsString());
        for (JsonElement item : list.getAsJsonArray("items")) {
            expected.add(item.getAsJsonObject().get("name").getAsString());
            expected.add(item.getAsJsonObject().get("alternative").getAsString());
        }
        RecyclerView rows = shownList(main, 0);
        // Only the first four entries are compared, which are the header texts and the first row's
        // two texts. Later rows need not be on screen yet.
        assertEquals(expected.subList(0, 4), AppDriver.selectedTabTexts(main).subList(0, 4));
        // A feed without palettes of its own is coloured by the app's theme.
        TextView subtitle = rows.findViewById(R.id.row_alt);
        assertEquals(ApplicationInstance.getThemePalette().getSecondaryAccentColor(), subtitle.getCurrentTextColor());
        // Scrolls to the last adapter position so the final row gets bound. The pump then looks
        // for its name and alternative.
        rows.scrollToPosition(rows.getAdapter().getItemCount() - 1);
        assertTrue(AppDriver.pump(() -> AppDriver.selectedTabTexts(main).containsAll(expected.subList(expected.size() - 2, expected.size())), 5000));
    }

    @Test
    public void theGridTabLaysOutTheColumnsItsOptionsAsk() throws Exception {
        MainActivity main = (MainActivity) AppDriver.launch(null);
        RecyclerView grid = shownList(main, 1);
        int maxWidth = feed("grid.json").getAsJsonObject("displayOptions").getAsJsonObject("itemOptions").get("maxWidth").getAsInt();
        // Columns are the screen width in pixels divided by the item max width in pixels, rounded
        // up. For example, a 320 px width with a 150 px max gives ceil(2.13) = 3.
        int columns = (int) Math.ceil(grid.getResources().getDisplayMetrics().widthPixels / (double) ViewHelper.dpToPx(maxWidth));
        assertEquals(columns, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertTrue(grid.getLayoutManager().findViewByPosition(1).getLeft() > 0);
        assertTrue(texts(grid).containsAll(List.of("Red", "Sermon 1", "Green", "Sermon 2")));
    }

    @Test
    public void subtabsSelectATabAndKeepItWhenRecreated() throws Exception {
        MainActivity launched = (MainActivity) AppDriver.launch(null);
        // A second MainActivity is built from the launched one's intent through a controller,
        // which is what allows recreate() below.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launched.getIntent()).setup();
        assertTrue(AppDriver.pump(controller.get()::getInitialized, 15000));
        shownList(controller.get(), 2);
        TabLayout tabs = controller.get().findViewById(R.id.tab_layout);
        assertEquals(List.of("Events", "Photos"), texts(tabs));
        assertEquals(0, tabs.getSelectedTabPosition());
        tabs.getTabAt(1).select();
        // "Choir" is content of the Photos subtab, so seeing it shows the selection actually
        // switched the page.
        assertTrue(AppDriver.pump(() -> texts((View) tabs.getParent()).contains("Choir"), 10000));

        // Views are replaced on recreate, so the wait looks up tab_layout again each time.
        // Position 1 afterwards proves the subtab choice was kept.
        controller.recreate();
        assertTrue(AppDriver.pump(() -> controller.get().findViewById(R.id.tab_layout) != null
                && texts((View) controller.get().findViewById(R.id.tab_layout).getParent()).contains("Choir"), 10000));
        assertEquals(1, ((TabLayout) controller.get().findViewById(R.id.tab_layout)).getSelectedTabPosition());
    }

    @Test
    public void aRowTapOpensItsHandlersScreenAndBackAndUpReturn() throws Exception {
        MainActivity main = (MainActivity) AppDriver.launch(null);
        RecyclerView list = shownList(main, 0);
        // The action of the first item in list.json, which the tapped row should open.
        JsonObject first = feed("list.json").getAsJsonArray("items").get(0).getAsJsonObject().getAsJsonObject("action");
        // Runs twice, leaving by the back press the first time and by the up arrow the second
        // time. Both must finish the screen.
        for (boolean up : new boolean[] {false, true}) {
            ((ViewGroup) list.getLayoutManager().findViewByPosition(1)).getChildAt(0).performClick();
            FragmentHostActivity screen = (FragmentHostActivity) AppDriver.startNext();
            NavigationHandler handler = screen.getNavigationHandler();
            assertEquals(first.get("handler").getAsString(), handler.getHandlerName());
            // The fixture URL holds a {{base}} placeholder, replaced with the running server's
            // base URL before comparing.
            assertEquals(first.get("url").getAsString().replace("{{base}}", ContentServerProcess.start().baseUrl), String.valueOf(handler.feedUri));
            assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container) == handler.getFragment());
            ImageButton upArrow = screen.findViewById(R.id.app_menu_button);
            // The button must be visible and must not show the drawer-arrow drawable, so it acts
            // as up rather than as a drawer toggle.
            assertTrue(upArrow.isShown() && !(upArrow.getDrawable() instanceof DrawerArrowDrawable));
            if (up) upArrow.performClick();
            else screen.onBackPressed();
            assertTrue(screen.isFinishing());
        }
    }

    @Test
    public void anUnreachableFeedShowsTheConnectionBarWhoseWebsiteActionOpensTheBrowser() throws Exception {
        MainActivity main = (MainActivity) AppDriver.launch(null);
        int closedPort;
        // Binding port 0 yields a free port. Closing the socket at once leaves nothing listening
        // there, so the feed request fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        NavigationHandler.navigate("list", "http://localhost:" + closedPort + "/feeds/list.json", main);
        FragmentHostActivity screen = (FragmentHostActivity) AppDriver.startNext();
        assertTrue(AppDriver.pump(() -> screen.findViewById(R.id.connection_bar) != null && screen.findViewById(R.id.connection_bar).isShown(), 10000));
        // The actions row stays hidden until the bar's text is tapped.
        assertFalse(screen.findViewById(R.id.connection_bar_actions).isShown());
        screen.findViewById(R.id.connection_bar_text).performClick();
        assertTrue(screen.findViewById(R.id.connection_bar_actions).isShown());

        screen.findViewById(R.id.connection_bar_website).performClick();
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The expected browser URL is website_url from setup.json's constants, one directory above
        // the feeds.
        assertEquals(feed("../setup.json").getAsJsonObject("constants").get("website_url").getAsString(), browser.getDataString());
    }

    private static ListDisplayOptions gridOptions(float contentWidthRatio, int maxWidth) {
        // Only the style, content width ratio and item max width are set; everything else keeps
        // ListDisplayOptions' defaults.
        ListDisplayOptions options = new ListDisplayOptions();
        options.style = DisplayOptions.Style.Grid;
        options.contentWidthRatio = contentWidthRatio;
        options.itemOptions.maxWidth = maxWidth;
        return options;
    }

    private static TableGridAdapter<TableRow> grid(RecyclerView recycler, ListDisplayOptions options, List<TableRow> rows, Header header) {
        // Builds an adapter over the recycler with a null third argument and a fresh TableConfig,
        // as the unit tests need.
        return new TableGridAdapter<>(recycler.getContext(), recycler, null, options, new TableConfig(ImageLoader.with(recycler.getContext())), rows, header);
    }

    @Test
    public void adapterPositionsSkipTheHeaderAndTopMarginRows() {
        RecyclerView recycler = new RecyclerView(RuntimeEnvironment.getApplication());
        List<TableRow> rows = new ArrayList<>();
        // Gson accepts the single-quoted JSON here. Each row carries only a name.
        for (String name : new String[] {"A", "B", "C"}) rows.add(new Gson().fromJson("{'name':'" + name + "'}", TableRow.class));
        Header header = new Gson().fromJson("{'style':'icon','title':'Top'}", Header.class);

        TableGridAdapter<TableRow> withHeader = grid(recycler, gridOptions(0.9f, 180), rows, header);
        // With a header, position 0 is the header (type 1), position 1 is a type-2 row, and the
        // three rows follow as type 0. Row i therefore sits at adapter position i + 2.
        assertEquals(List.of(1, 2, 0, 0, 0), viewTypes(withHeader));
        assertEquals(rows.get(0), boundItem(withHeader, recycler, 2));
        assertEquals(rows.get(2), boundItem(withHeader, recycler, 4));
        // The header's title is already filled in when its holder is created, before any bind.
        assertEquals("Top", ((TextView) withHeader.createViewHolder(recycler, 1).itemView.findViewById(R.id.title)).getText().toString());
        List<Integer> removed = new ArrayList<>();
        withHeader.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                removed.add(positionStart);
            }
        });
        withHeader.removeItem(rows.get(1));
        // Removing rows[1] reports position 3, which is index 1 plus the two leading positions.
        assertEquals(List.of(3), removed);

        TableGridAdapter<TableRow> plain = grid(recycler, gridOptions(0.9f, 180), rows, null);
        // Without a header, only the type-2 row leads, so rows start at position 1.
        assertEquals(List.of(2, 0, 0, 0), viewTypes(plain));
        assertEquals(rows.get(0), boundItem(plain, recycler, 1));
    }

    private static List<Integer> viewTypes(RecyclerView.Adapter<?> adapter) {
        List<Integer> types = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) types.add(adapter.getItemViewType(i));
        return types;
    }

    private static Object boundItem(TableGridAdapter<TableRow> adapter, RecyclerView parent, int position) {
        // Creates a holder of the position's own view type, binds it, and reads the tag of its
        // first child. The checks rely on that tag holding the bound row.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(parent, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return ((ViewGroup) holder.itemView).getChildAt(0).getTag();
    }

    @Test
    public void imageSetPicksTheSmallestImageThatFitsElseTheLargest() {
        // Three URL images of 60, 120 and 300 pixels, plus one keyed banner entry that has no URL.
        ImageSet images = new Gson().fromJson("[{'url':'http://a/s','width':60,'height':60},{'url':'http://a/l','width':300,'height':300},"
                + "{'url':'http://a/m','width':120,'height':120},{'key':'wide','type':'banner','width':400,'height':100}]", ImageSet.class);
        // For a 100x100 request, the smallest image at least that large is 120, and 60 serves its
        // own size exactly. For 500x500 nothing is large enough, so the largest (300) is returned.
        assertEquals("http://a/m", images.getOptimalUrlString(100, 100, null));
        assertEquals("http://a/s", images.getOptimalUrlString(60, 60, null));
        assertEquals("http://a/l", images.getOptimalUrl(500, 500, null).toString());
        // A type filter restricts the choice. "banner" finds the keyed entry, and "icon" matches
        // nothing, which gives null.
        assertEquals("wide", images.getOptimalKey(10, 10, "banner"));
        assertNull(images.getOptimalKey(10, 10, "icon"));
    }

    @Test
    public void theColumnCountFollowsTheWidthTheContentMayUse() {
        RecyclerView recycler = new RecyclerView(RuntimeEnvironment.getApplication());
        int width = recycler.getResources().getDisplayMetrics().widthPixels;
        TableGridAdapter<TableRow> adapter = grid(recycler, gridOptions(1f, 100), new ArrayList<>(), null);
        // With ratio 1 the column count is ceil(width / dpToPx(100)). Halving the ratio halves the
        // width that is divided.
        assertEquals((int) Math.ceil(width / (double) ViewHelper.dpToPx(100)), spanCount(recycler));
        // configureGrid replaces the span count on the same recycler's GridLayoutManager, which
        // spanCount reads back.
        adapter.configureGrid(gridOptions(0.5f, 100), recycler);
        assertEquals((int) Math.ceil(width * 0.5 / ViewHelper.dpToPx(100)), spanCount(recycler));
        // A max width equal to the full pixel width, given in dp, is at least one screen wide
        // here, so a single column results.
        adapter.configureGrid(gridOptions(1f, width), recycler);
        assertEquals(1, spanCount(recycler));
    }

    private static int spanCount(RecyclerView recycler) {
        return ((GridLayoutManager) recycler.getLayoutManager()).getSpanCount();
    }
}
