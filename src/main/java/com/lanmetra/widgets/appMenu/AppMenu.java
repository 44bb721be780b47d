/*
 * Builds and runs the start drawer of an activity. The constructor hooks a drawer toggle to the
 * toolbar, takes the layout's favorites list or creates one, and adds a vertical panel to the
 * drawer layout with the navigation list above the favorites. refresh rebuilds the rows from the
 * current ApplicationInstance and creates the favorites adapter once, when the root instance
 * enables favorites. A static list of tracked handlers, shared by every AppMenu, decides which row
 * is highlighted: startTracking and stopTracking change it, and updateSelection marks the row of
 * the last one, again each time the drawer opens. A row click closes the drawer and navigates;
 * destroy detaches both drawer listeners and unregisters the favorites receiver.
 */
package com.lanmetra.widgets.appMenu;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.lanmetra.thechurchapp.ApplicationStructure;
import com.lanmetra.thechurchapp.BaseActivity;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.handlers.app.AppHandler;
import com.lanmetra.thechurchapp.handlers.common.ContentItem;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.favorites.FavoritesAdapter;
import com.lanmetra.thechurchapp.handlers.favorites.FavoritesCategory;
import com.lanmetra.thechurchapp.handlers.favorites.FavoritesHandlerRegistry;
import com.lanmetra.thechurchapp.handlers.search.SearchHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.thechurchapp.valleyfamilychurch.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtils;

import java.util.ArrayList;
import java.util.List;

import tableconfig.TableConfig;

/**
 * The side menu of a BaseActivity: the start panel of its main_drawer_layout, opened by the
 * toolbar's drawer toggle, listing the current app's navigation items above the favorite apps.
 */
public class AppMenu {
    /** Handlers on screen, most recent last; the menu marks the row of the last one. */
    private static final List<NavigationHandler> trackedHandlers = new ArrayList<>();

    private final BaseActivity activity;
    private final DrawerLayout drawerLayout;
    private final ActionBarDrawerToggle drawerToggle;
    /**
     * Recomputes the highlight each time the drawer finishes opening, because the tracked handlers
     * may have changed while it was closed.
     */
    private final DrawerLayout.DrawerListener selectionListener = new DrawerLayout.SimpleDrawerListener() {
        @Override
        public void onDrawerOpened(View drawerView) {
            updateSelection();
        }
    };
    private final LinearLayout panel;
    private final RecyclerView menuList;
    private final RecyclerView favoritesList;
    /**
     * updateSelection matches handlers against these rows by index, so refresh replaces the rows
     * and menuAdapter together.
     */
    private List<TableRow> menuRows = new ArrayList<>();
    private AppMenuAdapter<TableRow> menuAdapter;
    private FavoritesAdapter<TableRow> favoritesAdapter;

    public AppMenu(BaseActivity activity) {
        this.activity = activity;
        drawerLayout = activity.findViewById(R.id.main_drawer_layout);
        Toolbar toolbar = activity.findViewById(R.id.main_toolbar);
        // The toggle draws the navigation icon in the toolbar and, as a drawer listener, animates
        // it as the drawer slides; syncState then sets the icon to match whether the drawer is
        // already open.
        drawerToggle = new ActionBarDrawerToggle(activity, drawerLayout, toolbar, androidx.appcompat.R.string.abc_action_bar_home_description, R.string.close);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerLayout.addDrawerListener(selectionListener);
        drawerToggle.syncState();
        // The toolbar may be missing from the layout, in which case no button gets the menu id.
        if (toolbar != null) {
            markMenuButton(toolbar);
        }

        // Default width is 300dp in pixels, e.g. 300 × density 2.0 = 600px. It is replaced by the
        // declared width when the layout already has a favorites list.
        int width = (int) (300 * activity.getResources().getDisplayMetrics().density);
        RecyclerView favorites = activity.findViewById(R.id.favorites_list);
        if (favorites == null) {
            favorites = new RecyclerView(activity);
            favorites.setId(R.id.favorites_list);
        } else {
            // The existing list is detached from its parent so it can be added to the panel below;
            // addView throws for a view that still has a parent.
            width = favorites.getLayoutParams().width;
            ((ViewGroup) favorites.getParent()).removeView(favorites);
        }
        favoritesList = favorites;
        favoritesList.setLayoutManager(new LinearLayoutManager(activity));
        // Stays hidden until refresh finds favorites enabled.
        favoritesList.setVisibility(View.GONE);
        menuList = new RecyclerView(activity);
        menuList.setLayoutManager(new LinearLayoutManager(activity));

        panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        // Both lists get height 0 and weight 1, so they split the panel height equally while
        // favorites is visible; when it is GONE the menu list takes all of it.
        panel.addView(menuList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        panel.addView(favoritesList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        // START gravity makes the panel the drawer that open and close act on; getMenuView finds
        // it by this gravity.
        drawerLayout.addView(panel, new DrawerLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT, GravityCompat.START));

        // refresh needs the panel and both lists, so it runs last; startTracking then highlights
        // the activity's current handler.
        refresh();
        startTracking(activity.getCurrentHandler());
    }

    /** Without the app menu (enabled true) the drawer stays closed. */
    public static void setDefaultMenuEnabled(Activity activity, boolean enabled) {
        DrawerLayout drawer = activity.findViewById(R.id.main_drawer_layout);
        // An activity without main_drawer_layout is left unchanged.
        if (drawer != null) {
            drawer.setDrawerLockMode(enabled ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    /** Forgets every tracked handler; the main screen starts tracking afresh when it resumes. */
    public static void resetAll() {
        // The list is static, so this clears the tracking of every AppMenu, not just one.
        trackedHandlers.clear();
    }

    /** Gives the toggle's button in the toolbar the id that triggers and showcases point at. */
    private static void markMenuButton(Toolbar toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            // The toggle's button is found by comparing its drawable with the toolbar's navigation
            // icon by identity; each matching child gets the id.
            if (child instanceof ImageButton && ((ImageButton) child).getDrawable() == toolbar.getNavigationIcon()) {
                child.setId(R.id.app_menu_button);
            }
        }
    }

    public ActionBarDrawerToggle getDrawerToggle() {
        return drawerToggle;
    }

    /** The drawer panel: the drawer layout's child that has a layout gravity. */
    public View getMenuView() {
        for (int i = 0; i < drawerLayout.getChildCount(); i++) {
            View child = drawerLayout.getChildAt(i);
            // The content child has NO_GRAVITY, so the first child with any gravity is returned;
            // null when no child has one.
            if (((DrawerLayout.LayoutParams) child.getLayoutParams()).gravity != Gravity.NO_GRAVITY) {
                return child;
            }
        }
        return null;
    }

    public boolean isOpen() {
        return drawerLayout.isDrawerOpen(GravityCompat.START);
    }

    public void open() {
        drawerLayout.openDrawer(GravityCompat.START);
    }

    public void close() {
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    public void dismiss() {
        close();
    }

    /**
     * Tracked handlers are not removed here; they stay in the static list until stopTracking or
     * resetAll.
     */
    public void destroy() {
        drawerLayout.removeDrawerListener(drawerToggle);
        drawerLayout.removeDrawerListener(selectionListener);
        if (favoritesAdapter != null) {
            favoritesAdapter.unregisterReceiver();
        }
    }

    /**
     * Rebuilds the rows from the current app's navigation items in the side-menu palette, and
     * shows the favorite apps when the root app has favorites.
     */
    public void refresh() {
        ApplicationInstance instance = ApplicationInstance.getCurrentInstance();
        // With no current instance, the rows, background and favorites stay as they were.
        if (instance == null) {
            return;
        }
        panel.setBackgroundColor(ColorUtils.parseColor(ApplicationInstance.getSideMenuThemePalette().primary));
        TableConfig config = new TableConfig(Glide.with(activity));
        menuRows = createRows(instance.structure);
        menuAdapter = new AppMenuAdapter<>(activity, this::onRowClick, config, R.layout.app_menu_row, menuRows, null);
        menuList.setAdapter(menuAdapter);

        boolean favoritesEnabled = ApplicationInstance.getRootInstance().isFavoritesEnabled();
        // The favorites adapter is created only once; later calls reuse it and only set the list's
        // visibility. The apps favorites handler is asked to refresh so the new list has rows.
        if (favoritesEnabled && favoritesAdapter == null) {
            favoritesAdapter = new FavoritesAdapter<>(activity, this::onRowClick, config);
            favoritesAdapter.registerReceiver();
            favoritesList.setAdapter(favoritesAdapter);
            FavoritesHandlerRegistry.getInstance().getHandler(FavoritesCategory.APPS).refresh();
        }
        favoritesList.setVisibility(favoritesEnabled ? View.VISIBLE : View.GONE);
        // Applies the selection of the tracked handler to the newly created menu adapter.
        updateSelection();
    }

    /** Opens the search screen for finding apps, the search the favorites header offers. */
    public void showSearch() {
        SearchHandler search = new SearchHandler();
        search.setMediaSearchEnabled(false);
        search.navigate(activity);
    }

    public void startTracking(NavigationHandler handler) {
        if (handler == null) {
            return;
        }
        // Removing before adding moves a handler already tracked to the end instead of listing it
        // twice; e.g. tracking [A, B] then A gives [B, A], and A's row is marked.
        trackedHandlers.remove(handler);
        trackedHandlers.add(handler);
        updateSelection();
    }

    public void stopTracking(NavigationHandler handler) {
        // After the last handler is removed, the one tracked before it becomes the one on screen;
        // an untracked handler changes nothing but the highlight is still recomputed.
        trackedHandlers.remove(handler);
        updateSelection();
    }

    /**
     * Marks the row of the handler on screen (on the main screen, the selected tab's) and the
     * favorite of the current app.
     */
    private void updateSelection() {
        NavigationHandler onScreen = trackedHandlers.isEmpty() ? null : trackedHandlers.get(trackedHandlers.size() - 1);
        // When the whole structure is tracked, its own row is not looked up; the activity's top
        // bar handler is matched instead.
        if (onScreen instanceof ApplicationStructure) {
            onScreen = activity.getTopBarHandler();
        }
        if (menuAdapter != null) {
            int selected = -1;
            // The first row whose handler equals the one on screen is marked; -1 when none matches
            // or nothing is tracked.
            for (int i = 0; onScreen != null && i < menuRows.size(); i++) {
                if (onScreen.equals(menuRows.get(i).getHandler())) {
                    selected = i;
                    break;
                }
            }
            menuAdapter.setSelectedPosition(selected);
        }
        if (favoritesAdapter != null) {
            ApplicationInstance current = ApplicationInstance.getCurrentInstance();
            List<TableRow> favorites = FavoritesHandlerRegistry.getInstance().getHandler(FavoritesCategory.APPS).tableRows;
            int selected = -1;
            for (int i = 0; i < favorites.size(); i++) {
                NavigationHandler handler = favorites.get(i).getHandler();
                // A favorite counts as the current app when its appKey equals the current
                // instance's, or when it is the home app and the current instance is not a sub
                // app; the first match wins.
                if (handler instanceof AppHandler && (current.appKey.equals(((AppHandler) handler).appKey) || (((AppHandler) handler).isHome && !current.isSubApp()))) {
                    selected = i;
                    break;
                }
            }
            favoritesAdapter.setSelectedPosition(selected);
        }
    }

    private void onRowClick(View view) {
        // Rows carry their TableRow as the view tag; a click on a view with another tag, or a row
        // without a handler, does nothing.
        NavigationHandler handler = view.getTag() instanceof TableRow ? ((TableRow) view.getTag()).getHandler() : null;
        if (handler == null) {
            return;
        }
        // The drawer closes before navigation starts.
        close();
        // MainActivity navigates in place, so the highlight is recomputed right away; any other
        // activity navigates away through the handler itself.
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).navigateToHandler(handler);
            updateSelection();
        } else {
            handler.navigate(activity);
        }
    }

    /** One row per navigation item, its icon the "icon_tabbar_<icon>" drawable unless it has images. */
    private List<TableRow> createRows(ApplicationStructure structure) {
        List<TableRow> rows = new ArrayList<>();
        // No structure or no navigation items gives an empty list, and the menu shows no rows.
        if (structure == null || structure.navigationItems == null) {
            return rows;
        }
        // Pixel size used to ask each item's ImageSet for a fitting image; an item whose set has
        // no key for this size gets its icon drawable instead.
        int size = activity.getResources().getDimensionPixelSize(R.dimen.app_menu_row_indicator_size);
        for (ContentItem item : structure.navigationItems) {
            if (item.hideItem()) {
                continue;
            }
            TableRow row = new TableRow();
            row.setName(item.getName());
            row.title = item.title;
            row.icon = item.icon;
            row.setNavigationHandler(item.getNavigationHandler());
            row.images = item.images != null && item.images.getOptimalKey(size, 0, null) != null ? item.images : iconImages(item.icon);
            rows.add(row);
        }
        return rows;
    }

    private ImageSet iconImages(String icon) {
        String key = "icon_tabbar_" + icon;
        // The key must name a drawable resource; with no icon, or no drawable of that name
        // (identifier 0), icon_tabbar_blank is used. E.g. icon "home" gives the key
        // icon_tabbar_home.
        if (icon == null || activity.getResources().getIdentifier(key, "drawable", activity.getPackageName()) == 0) {
            key = "icon_tabbar_blank";
        }
        // A set with a single image whose key is the drawable's name.
        ImageSet.Image image = new ImageSet.Image();
        image.key = key;
        ImageSet images = new ImageSet();
        images.add(image);
        return images;
    }
}
