/*
 * Shows the favorite apps as a list: a fixed header row, an optional "FAVORITES" label row when
 * search is disabled, then one row per favorite. The rows come from the APPS handler in
 * FavoritesHandlerRegistry, loaded at construction and again whenever a REFRESHED "favoritesEvent"
 * local broadcast arrives. The owner must call registerReceiver and unregisterReceiver in pairs to
 * start and stop those reloads. Binding styles each row by whether it has a handler and whether it
 * is the selected position, and header clicks either open the app menu's search or hide the
 * favorites list.
 */
package com.lanmetra.thechurchapp.handlers.favorites;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanmetra.thechurchapp.BaseActivity;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.handlers.app.AppHandler;
import com.lanmetra.thechurchapp.handlers.table.TableAdapter;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.thechurchapp.valleyfamilychurch.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.ViewHelper;
import com.lanmetra.widgets.appMenu.AppMenu;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import tableconfig.TableConfig;

/**
 * Adapter dedicated to binding table rows to views in the Favorites list.
 */
public class FavoritesAdapter<T> extends TableAdapter<T> {


    /**
     * Forwards every "favoritesEvent" broadcast to handleFavoritesEvent; it receives only while
     * registered through registerReceiver.
     */
    private BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleFavoritesEvent(intent);
        }
    };

    public FavoritesAdapter(Context context, View.OnClickListener onClickListener, TableConfig config) {
        // Starts with an empty list so the superclass is fully built before the favorite rows are
        // fetched and set.
        super(context, onClickListener, config, R.layout.favorites_item, new ArrayList<T>(), null);

        this.setItems(this.getFavoriteRows());
    }

    @SuppressWarnings("unchecked")
    private List<T> getFavoriteRows() {

        // Takes the APPS handler's tableRows list and casts it unchecked to List<T>; it only works
        // when T matches the row type that list holds.
        return (List<T>) FavoritesHandlerRegistry.getInstance().getHandler(FavoritesCategory.APPS).tableRows;
    }

    /**
     * Returns whether the given table row has no handler.
     */
    private boolean hasNoHandler(TableRow row) {

        // A row with no handler is styled as a section header rather than a selectable favorite.
        return (row.getHandler() == null);
    }

    /**
     * Handle receipt of a FavoritesHandler event.
     */
    private FavoritesHandler.FavoritesEventType handleFavoritesEvent(Intent intent) {

        // The event type travels as a serializable "eventType" extra.
        FavoritesHandler.FavoritesEventType eventType = (FavoritesHandler.FavoritesEventType) intent.getSerializableExtra("eventType");

        // Only REFRESHED changes anything; any other type is returned without touching the items.
        switch (eventType) {
            case REFRESHED:
                // Skips the reload when the context is not a BaseActivity or that activity is no
                // longer alive, so views of a finished screen are not rebuilt.
                if (!(getContext() instanceof BaseActivity) || !((BaseActivity) getContext()).isAlive()) {
                    break;
                }

                // reset items
                this.setItems(this.getFavoriteRows());
                break;
        }

        return eventType;
    }

    /**
     * Register all event receivers.
     */
    public void registerReceiver() {

        // Each call must be matched by unregisterReceiver, or LocalBroadcastManager keeps this
        // adapter reachable through the receiver.
        LocalBroadcastManager.getInstance(this.getContext()).registerReceiver(this.eventReceiver, new IntentFilter("favoritesEvent"));
    }

    /**
     * Unregister all event receivers.
     */
    public void unregisterReceiver() {

        LocalBroadcastManager.getInstance(this.getContext()).unregisterReceiver(this.eventReceiver);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void bindItemView(int position, View view, T item) {

        // The listener and tag are set before the TableRow check, so clicks on any item still
        // carry the item itself as the view tag.
        view.setOnClickListener(this.getOnItemClickListener());
        view.setTag(item);

        if (!(item instanceof TableRow)) {
            return;
        }

        TableRow row = (TableRow) item;
        boolean hasNoHandler = hasNoHandler(row);

        ImageView imageView = view.findViewById(R.id.row_indicator);
        // The icon is requested as a square of favorites_icon_size pixels; a null URL from
        // getOptimalUrl is passed on as a null string.
        int dimension = this.getContext().getResources().getDimensionPixelSize(R.dimen.favorites_icon_size);
        URL url = row.getOptimalUrl(dimension, dimension, null);
        String urlString = url != null ? url.toString() : null;
        this.loadImage(position, imageView, urlString);

        // also show home indicator if the row is an app and is designated as home
        boolean isHome = row.getHandler() instanceof AppHandler && ((AppHandler) row.getHandler()).isHome;
        ViewHelper.setVisible(view.findViewById(R.id.home_indicator), isHome);
        ViewHelper.setVisible(view.findViewById(R.id.home_indicator_shadow), isHome);

        // set row description
        view.setContentDescription(row.getName());

        // set row name
        ViewHelper.setChildText(view, R.id.row_name, row.getName(), false);

        // if this is the selected item and it has a handler (not just a header), set contrast styling.
        boolean contrastStyled = position == this.selectedPosition && !hasNoHandler;

        TextView rowNameTextView = view.findViewById(R.id.row_name);

        if (rowNameTextView != null) {
            // color the text
            TextViewCompat.setTextAppearance(rowNameTextView, hasNoHandler ?
                    R.style.FavoritesItemTitle_Header :
                    (contrastStyled ? R.style.FavoritesItemTitle_Checked : R.style.FavoritesItemTitle));

            // The text color is set after setTextAppearance, so the palette color overrides
            // whatever color the style defines.
            ColorPalette favPalette = ApplicationInstance.getRootInstance().displayOptions.getPalette("theme"); // always use regular theme
            rowNameTextView.setTextColor(ColorUtils.parseColor(contrastStyled ? favPalette.primaryAccent : favPalette.secondaryAccent));
            rowNameTextView.setLetterSpacing(hasNoHandler ? .1f : 0f);
        }
    }

    @Override
    protected void bindTopMarginView(View topMarginView) {

        // The top margin row reuses the item layout and shows only this fixed label.
        ViewHelper.setChildText(topMarginView, R.id.row_name, "FAVORITES", false);
    }

    @Override
    protected View createHeaderView(ViewGroup parent, Header.HeaderStyle style) {
        // if search is disabled...
        boolean searchDisabled = !ApplicationInstance.getSearchProviderInstance().isSearchEnabled();

        int layoutResId = searchDisabled ? R.layout.favorites_menu_header : R.layout.favorites_menu_header_without_search_action;
        View headerView = ViewHelper.inflate(layoutResId, null, this.getContext());

        // color the container
        final ColorPalette colorPalette = ApplicationInstance.getSideMenuThemePalette();
        headerView.setBackgroundColor(ColorUtils.parseColor(colorPalette.primary));

        // color the text
        final TextView title = headerView.findViewById(R.id.title);

        if (title != null) {
            title.setTextColor(ColorUtils.parseColor(searchDisabled ? colorPalette.secondaryAccent : colorPalette.primaryAccent));
            title.setText(searchDisabled ? "Search" : "Favorites");
        }

        final AppMenu currentAppMenu = (this.getContext() instanceof BaseActivity) ?
                ((BaseActivity) this.getContext()).getAppMenu() : null;

        if (currentAppMenu != null) {
            // Held weakly so the click listener does not keep the menu alive after the activity
            // that owns it is gone.
            final WeakReference appMenuRef = new WeakReference(currentAppMenu);
            final View contentContainer = headerView.findViewById(R.id.content_container);

            // The tap action is attached only when search is disabled.
            if (contentContainer != null && searchDisabled) {
                contentContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AppMenu appMenu = (AppMenu) appMenuRef.get();

                        if (appMenu != null) {
                            appMenu.showSearch();
                            appMenu.open();
                        }
                    }
                });
            }
        }

        final BaseActivity currentActivity = (this.getContext() instanceof BaseActivity) ? ((BaseActivity) this.getContext()) : null;

        if (currentActivity != null) {
            // Weak reference so the close button's listener does not keep the activity alive.
            final WeakReference activityRef = new WeakReference(currentActivity);
            final ImageButton closeButton = headerView.findViewById(R.id.close_button);

            if (closeButton != null) {
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        BaseActivity activity = (BaseActivity) activityRef.get();

                        if (activity != null) {
                            View favoritesList = activity.findViewById(R.id.favorites_list);
                            // Closing hides the activity's favorites_list view; it does not
                            // unregister receivers or clear items.
                            ViewHelper.setShown(favoritesList, false, activity);
                        }
                    }
                });
            }
        }

        return headerView;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected View createItemView(ViewGroup parent, int viewType) {

        View createdView = super.createItemView(parent, viewType);

        View rowContainer = createdView.findViewById(R.id.row_container);

        if (rowContainer != null) {
            ViewGroup.LayoutParams layoutParams = rowContainer.getLayoutParams();
            // Every item row gets the fixed favorites_item_height, whatever the layout file sets.
            layoutParams.height = this.getDimensionPixels(R.dimen.favorites_item_height);
            rowContainer.setLayoutParams(layoutParams);
        }

        ImageView imageView = createdView.findViewById(R.id.row_indicator);
        // Item rows always show the icon view, which bindItemView then fills.
        ViewHelper.setVisible(imageView, true);

        return createdView;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected View createTopMarginView(ViewGroup parent) {

        // Built from the same layout as items, but with the header height and no icon.
        View topMarginView = ViewHelper.inflate(this.getItemLayoutResourceId(), null, this.getContext());

        View rowContainer = topMarginView.findViewById(R.id.row_container);

        if (rowContainer != null) {
            ViewGroup.LayoutParams layoutParams = rowContainer.getLayoutParams();
            layoutParams.height = this.getDimensionPixels(R.dimen.favorites_item_header_height);
            rowContainer.setLayoutParams(layoutParams);
        }

        ImageView imageView = topMarginView.findViewById(R.id.row_indicator);
        ViewHelper.setVisible(imageView, false);

        return topMarginView;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is always the header; position 1 is the top margin row only when search is
        // disabled, otherwise it is already a regular item.
        if (position == 0) {
            return VIEW_TYPE_HEADER; // search bar header item
        } else if (position == 1 && this.topMarginViewEnabled()) {
            return VIEW_TYPE_TOP_MARGIN; // margin top item
        } else {
            return VIEW_TYPE_DEFAULT; // regular item
        }
    }

    @Override
    protected int itemIndexOffset() {
        // Counts the leading rows that are not favorites, matching getItemViewType: 1 with search
        // enabled, 2 with search disabled, so the first favorite sits at adapter position 1 or 2.
        return 1 + (this.topMarginViewEnabled() ? 1 : 0);
    }

    @Override
    protected boolean topMarginViewEnabled() {
        // Read again on every call, so the layout follows the search provider's current setting.
        boolean searchDisabled = !ApplicationInstance.getSearchProviderInstance().isSearchEnabled();

        return searchDisabled;
    }

    @Override
    protected boolean headerViewEnabled() {
        return true;
    }

}
