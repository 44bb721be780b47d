/*
 * Renders the app menu's header and rows on top of the table adapter's binding. The constructor
 * fixes an accent color and a selection tint from the side-menu palette; every row bind then uses
 * them to tint the indicator image, color the name, highlight the selected row and tint the share
 * button. The header is either a built icon header, whose body and settings button navigate
 * through header items 0 and 1 and then close the menu, or a plain inflated layout. Position 0 is
 * always reported as the header type.
 */
package com.lanmetra.widgets.appMenu;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.lanmetra.thechurchapp.BaseActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.handlers.common.ContentItem;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.table.TableAdapter;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.thechurchapp.valleyfamilychurch.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.ImageLoader;
import com.lanmetra.util.IntentUtils;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.ViewHelper;
import com.lanmetra.widgets.header.HeaderViewBuilder;

import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;
import java.util.List;

import tableconfig.TableConfig;

/**
 * Table adapter that handles the rendering of rows in the app menu.
 */
public class AppMenuAdapter<T> extends TableAdapter<T> {

    /**
     * Holds the constructor's context; the share button casts it to BaseActivity, so this
     * adapter expects to be built from one.
     */
    private Context context = null;
    /**
     * Accent color, -1 until initColors runs; it tints the indicator image, the share button and
     * the row name text.
     */
    private int accentColor = -1;
    /**
     * Background of the selected row's indicator, chosen by initColors to stand out against the
     * palette's primary color.
     */
    private int tintColor = -1;

    public AppMenuAdapter(Context context, View.OnClickListener onItemClickListener, TableConfig config, int aspectRatioAdjustment,
                          List<T> items, Header header) {

        super(context, onItemClickListener, config, aspectRatioAdjustment, items, header);
        this.context = context;
        // Colors are read only here, so rows keep these values for the adapter's lifetime even if
        // the palette later changes.
        initColors();

    }

    private Intent createShareIntent(SharingData data) {

        // Returns null when there is no sharing data or sharing is unavailable; that null is what
        // makes bindShareButton hide the button.
        return data != null && IntentUtils.isShareAvailable() ? Intent.createChooser(data.createIntent(), "Share via") : null;
    }

    /**
     * Both branches set the background and alpha, so a recycled view that was selected is fully
     * reset: selected rows get tintColor at full opacity, others transparent at 0.55.
     */
    private void updateRowSelection(View itemView, boolean selected) {
        if (itemView == null) {
            return;
        }
        View selectionIndicator = itemView.findViewById(R.id.row_selected_indicator);
        if (selectionIndicator != null) {
            int bgColor = selected ? tintColor : ContextCompat.getColor(getContext(), R.color.transparent);
            selectionIndicator.setBackgroundColor(bgColor);
        }
        View alphaView = itemView.findViewById(R.id.row_alpha);
        ViewHelper.setAlpha(alphaView, selected ? 1f : 0.55f);
    }

    private void bindShareButton(TableRow row, ImageButton shareButton, int sizePx) {

        SharingData sharingData = row.getSharingData();

        // Cast taken before the intent is built, so a context that is not a BaseActivity
        // throws even for rows without sharing data.
        final BaseActivity activity = (BaseActivity)context;
        final Intent shareIntent = createShareIntent(sharingData);

        // INVISIBLE rather than GONE keeps the button's space, so rows with and without sharing
        // line up; the tint is applied in both cases.
        if (shareIntent != null) {
            shareButton.setVisibility(View.VISIBLE);
            shareButton.setImageResource(R.drawable.appmenu_button_share);
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.startActivity(shareIntent);
                }
            });

        } else {
            shareButton.setVisibility(View.INVISIBLE);
        }
        ViewHelper.setTint(shareButton, accentColor);
    }

    /**
     * Example: if the app tint lacks contrast against the menu's primary color, white is tried; if
     * white also fails, black is used without a further check.
     */
    private void initColors() {
        ColorPalette palette = ApplicationInstance.getSideMenuThemePalette();
        accentColor = ColorUtils.parseColor(palette.primaryAccent);
        int primaryColor = ColorUtils.parseColor(palette.primary);
        int appTintColor = ApplicationInstance.getCurrentInstance().getTintColor();

        // Fall back to white, then black, when the tint does not stand out against the menu color
        tintColor = appTintColor;
        if (!ColorUtils.hasContrast(tintColor, primaryColor)) {
            tintColor = Color.WHITE;
            if (!ColorUtils.hasContrast(tintColor, primaryColor)) {
                tintColor = Color.BLACK;
            }
        }
    }

    @Override
    protected void bindItemView(int index, View itemView, T item) {
        // The listener and tag are set before the type check, so even items that are not TableRows
        // stay clickable and carry their item on the view.
        itemView.setOnClickListener(getOnItemClickListener());
        itemView.setTag(item);
        if (! (item instanceof TableRow)) {
            return;
        }
        TableRow row = (TableRow) item;

        // One pixel size drives both the choice of image key and the size the image is loaded at.
        int indicatorSizePx = context.getResources().getDimensionPixelSize(R.dimen.app_menu_row_indicator_size);
        ImageView indicatorView = itemView.findViewById(R.id.row_indicator);
        ImageButton shareButton = itemView.findViewById(R.id.row_secondary_action);

        String imageKey = row.getOptimalKey(indicatorSizePx, 0, null);
        ImageLoader.loadTintedImage(imageHost, indicatorView, indicatorSizePx, accentColor, imageKey);
        // The loader image shows a spinner until the app menu is current, then shows the indicator
        // instead; views for other keys show the indicator, since a recycled view may have held
        // the loader.
        ProgressBar progressBar = itemView.findViewById(R.id.loading_spinner);
        if (imageKey.equals("logo_loader")) {
            if (ApplicationInstance.getCurrentInstance().appMenuCurrent) {
                progressBar.setVisibility(View.INVISIBLE);
                indicatorView.setVisibility(View.VISIBLE);
            }
            else {
                progressBar.setVisibility(View.VISIBLE);
                indicatorView.setVisibility(View.INVISIBLE);
            }
        } else {
            progressBar.setVisibility(View.INVISIBLE);
            indicatorView.setVisibility(View.VISIBLE);
        }
        // Content description for accessibility
        itemView.setContentDescription(row.getName());

        ViewHelper.setText(itemView, R.id.row_name, row.getName(), false);
        ViewHelper.setTextColor(itemView, R.id.row_name, accentColor);

        // Selection is decided per bind by comparing this index with the base class's
        // selectedPosition, so rows update when they are rebound.
        boolean selected = index == selectedPosition;

        updateRowSelection(itemView, selected);

        // The share button is bound last; its visibility depends only on this row's sharing data.
        bindShareButton(row, shareButton, indicatorSizePx);
    }

    /**
     * The style argument is not consulted; the choice rests on the adapter's own header, and any
     * header that is null or not ICON gets the plain layout.
     */
    @Override
    protected View createHeaderView(ViewGroup parent, Header.HeaderStyle style) {

        View headerView;
        if (getHeader() != null && getHeader().getStyle() == Header.HeaderStyle.ICON) {
            headerView = new HeaderViewBuilder(getContext()).header(getHeader()).layout(R.layout.app_menu_icon_header).build();
            headerView.setContentDescription(TheChurchApp.getAppContext().getResources().getString(R.string.accessibility_profile));

            // The listeners hold only weak references, so they do not keep the header or context
            // reachable; each click re-reads them and does nothing once either is gone.
            final WeakReference<Header> headerRef = new WeakReference<Header>(getHeader());
            final WeakReference<Context> contextRef = new WeakReference<Context>(getContext());
            headerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Header header = headerRef.get();
                    Context context = contextRef.get();

                    if (header == null || !(context instanceof BaseActivity)) {
                        return;
                    }

                    // The whole header navigates through item 0; the settings button below uses
                    // item 1 the same way.
                    ContentItem contentItem = header.getItem(0);
                    NavigationHandler navigationHandler = contentItem != null ? contentItem.getNavigationHandler() : null;
                    if (navigationHandler != null) {
                        // The extra is set before navigating, and the menu is closed only when a
                        // navigation handler was found.
                        navigationHandler.setExtraWithRootAppAssociation();
                        navigationHandler.navigate(context);
                        AppMenu menu = ((BaseActivity) context).getAppMenu();
                        if (menu != null) {
                            menu.close();
                        }
                    }
                }
            });

            // The icon header layout may lack a settings button, in which case only the header
            // click is wired.
            ImageButton settingsButton = headerView.findViewById(R.id.settings_button);
            if (settingsButton != null) {
                settingsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Header header = headerRef.get();
                        Context context = contextRef.get();

                        if (header == null || !(context instanceof BaseActivity)) {
                            return;
                        }

                        ContentItem contentItem = header.getItem(1);
                        NavigationHandler navigationHandler = contentItem != null ? contentItem.getNavigationHandler() : null;
                        if (navigationHandler != null) {
                            navigationHandler.setExtraWithRootAppAssociation();
                            navigationHandler.navigate(context);
                            AppMenu menu = ((BaseActivity) context).getAppMenu();
                            if (menu != null) {
                                menu.close();
                            }
                        }
                    }
                });
            }

        } else {
            // Inflated with no parent view.
            headerView = ViewHelper.inflate(R.layout.app_menu_header, null, getContext());
        }
        return headerView;
    }

    /**
     * Position 0 is the header view type and all others the default, matching headerViewEnabled always
     * being true.
     */
    @Override
    public int getItemViewType(int position) {

        // The first position is the header row
        return position == 0 ? VIEW_TYPE_HEADER : VIEW_TYPE_DEFAULT;
    }

    @Override
    protected boolean headerViewEnabled() {
        // Must stay consistent with getItemViewType, which always reports position 0 as the
        // header.
        return true;
    }
}
