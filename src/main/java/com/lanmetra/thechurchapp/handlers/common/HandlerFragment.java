/*
 * Wraps a subclass layout in a frame with a centred spinner and, on failure, a connection bar at
 * the bottom. The handler's dataState decides readiness: onStart asks the handler to load, and the
 * handler later calls onContentLoaded or onContentLoadFailed, which act only while the view
 * exists. When the fragment is the active tab, or matches the activity's top-bar handler on
 * resume, it sets up the host activity's action bar, top and bottom bars and menu. The handler is
 * kept in the saved instance state. Overridable hooks let subclasses change toolbar, orientation,
 * back key and connection bar behaviour.
 */
package com.lanmetra.thechurchapp.handlers.common;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.databinding.Observable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;

import com.lanmetra.thechurchapp.BaseActivity;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.dataObjects.ConnectionBarData;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.valleyfamilychurch.R;
import com.lanmetra.util.ActionBarHost;
import com.lanmetra.util.ActivityUtils;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ThemeApplier;

import cast.CastUtils;

/**
 * Shows one navigation handler: inflates the subclass layout over a loading spinner, loads the
 * handler's data when started and calls initializeContent once the data is there, or shows the
 * connection bar when it could not load. As the active tab or screen it sets up the host activity's bars.
 */
public abstract class HandlerFragment extends Fragment {

    /**
     * Bundle key under which the handler is kept across recreation.
     */
    private static final String STATE_HANDLER = "navigationHandler";

    /**
     * Null after the no-argument constructor until onCreate restores it from saved state.
     */
    protected NavigationHandler handler;

    protected View contentRootView;

    /**
     * The frame holding the content, the spinner and, once shown, the connection bar; these views
     * are cleared in onDestroyView.
     */
    private FrameLayout rootView;
    private ProgressBar loadingView;
    private View connectionBar;
    /**
     * Set by onTabActive; onResume also rebuilds the bars while it is true.
     */
    private boolean tabActive = false;

    /**
     * The system recreates fragments through this constructor, so the handler then has to come
     * from the saved bundle.
     */
    public HandlerFragment() {
    }

    @SuppressLint("ValidFragment")
    public HandlerFragment(NavigationHandler handler) {
        this.handler = handler;
    }

    public abstract int getLayoutResourceId();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (handler == null && savedInstanceState != null) {
            // Fills the handler only when none was passed in and state was saved.
            handler = savedInstanceState.getParcelable(STATE_HANDLER);
        }
        // Without this the framework never calls onCreateOptionsMenu, so addMenuItems would not
        // add the cast menu.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = new FrameLayout(inflater.getContext());
        // Inflated with attachToRoot false so the frame adds it first, and the spinner, added
        // after it, draws on top.
        contentRootView = inflater.inflate(getLayoutResourceId(), rootView, false);
        rootView.addView(contentRootView);
        loadingView = new ProgressBar(inflater.getContext());
        rootView.addView(loadingView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        boolean ready = hasContent();
        // INVISIBLE rather than GONE keeps the content laid out while the spinner shows.
        contentRootView.setVisibility(ready ? View.VISIBLE : View.INVISIBLE);
        loadingView.setVisibility(ready ? View.GONE : View.VISIBLE);
        ApplicationInstance instance = ApplicationInstance.getInstanceForTheming();
        if (instance != null) {
            updateLoadingView(instance.displayOptions);
        }
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A false return from loadData, for example a content handler with no feedUri, is shown as
        // a failure at once; a true return may still mean a download is running.
        if (handler != null && !hasContent() && !handler.loadData()) {
            onContentLoadFailed(null);
        }
        // Checked again because loadData may complete synchronously, as ActionHandler's base
        // version does, or the content may already have been there.
        if (hasContent()) {
            initializeContent();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The pager shows a fresh instance of the selected tab's fragment, so the activity's top bar
        // handler tells whether this page is the one on screen.
        if (tabActive || (getActivity() instanceof BaseActivity && ((BaseActivity) getActivity()).getTopBarHandler() == handler)) {
            setupActivityBars();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Views are dropped with the view hierarchy; callbacks arriving later find null fields or
        // a null getView and do nothing.
        rootView = null;
        contentRootView = null;
        loadingView = null;
        connectionBar = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (handler != null) {
            // Read back in onCreate when the fragment is recreated.
            outState.putParcelable(STATE_HANDLER, handler);
        }
    }

    public boolean hasContent() {
        // Only DOWNLOAD_COMPLETE counts; DOWNLOADING and DOWNLOAD_FAILED both mean no content.
        return handler != null && handler.dataState == ActionHandler.DataState.DOWNLOAD_COMPLETE;
    }

    public void initializeContent() {
        showContent();
    }

    public void onContentLoaded() {
        // A load finishing before the view exists or after the fragment stops is dropped here;
        // onStart calls initializeContent itself when hasContent is already true.
        if (getView() != null && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            initializeContent();
        }
    }

    public void onContentLoadFailed(Exception e) {
        if (getView() == null) return;
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        // The connection bar appears only if the subclass supports it and the handler has no
        // complete data; otherwise a toast reports the error.
        if (supportsConnectionBar() && !hasContent()) {
            showConnectionBar();
        } else {
            Toast.makeText(getView().getContext(), R.string.error_content_is_unavailable, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the connection bar over the bottom of the page: its text expands to the bar's actions.
     */
    private void showConnectionBar() {
        // Built once and reused, so later failures just show it again; it needs rootView, which
        // the view check in onContentLoadFailed provides.
        if (connectionBar == null) {
            ConnectionBarData data = new ConnectionBarData();
            data.setText(getString(R.string.connection_bar_text));
            data.setExpandable(true);
            connectionBar = LayoutInflater.from(rootView.getContext()).inflate(R.layout.connection_bar, rootView, false);
            View actions = connectionBar.findViewById(R.id.connection_bar_actions);
            TextView text = connectionBar.findViewById(R.id.connection_bar_text);
            text.setText(data.getText());
            text.setOnClickListener(v -> data.toggleExpandedState());
            // Any property change syncs the actions' visibility with the expanded flag, so tapping
            // the text shows or hides them.
            data.addOnPropertyChangedCallback(new Observable.OnPropertyChangedCallback() {
                @Override
                public void onPropertyChanged(Observable sender, int propertyId) {
                    actions.setVisibility(data.getExpanded() ? View.VISIBLE : View.GONE);
                }
            });
            // The giving and website buttons appear only when their URLs are set; the downloads
            // and status buttons always show.
            bindConnectionBarAction(R.id.connection_bar_giving, data.getGivingUrl() != null, data::dispatchGiving);
            bindConnectionBarAction(R.id.connection_bar_downloads, true, data::dispatchMediaDownloads);
            bindConnectionBarAction(R.id.connection_bar_status, true, data::dispatchStatusPage);
            bindConnectionBarAction(R.id.connection_bar_website, data.getWebsiteUrl() != null, data::dispatchWebsite);
            rootView.addView(connectionBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }
        connectionBar.setVisibility(View.VISIBLE);
    }

    private void bindConnectionBarAction(int id, boolean shown, Runnable action) {
        View button = connectionBar.findViewById(id);
        button.setVisibility(shown ? View.VISIBLE : View.GONE);
        button.setOnClickListener(v -> action.run());
    }

    public void showContent() {
        // Each view is null-checked because this may run after onDestroyView.
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        if (connectionBar != null) {
            connectionBar.setVisibility(View.GONE);
        }
        if (contentRootView != null) {
            contentRootView.setVisibility(View.VISIBLE);
        }
    }

    protected void updateLoadingView(DisplayOptions displayOptions) {
        if (loadingView == null || displayOptions == null) return;
        // Tints the spinner with the accent colour of the "theme" palette; without that palette it
        // keeps its default tint.
        ColorPalette palette = displayOptions.getPalette("theme");
        if (palette != null) {
            loadingView.setIndeterminateTintList(ColorStateList.valueOf(palette.getPrimaryAccentColor()));
        }
    }

    public View findViewById(int id) {
        // Searches the subclass layout first, so ids in the spinner or connection bar are not
        // found through it while that layout exists.
        View root = contentRootView != null ? contentRootView : getView();
        return root != null ? root.findViewById(id) : null;
    }

    public void setBackgroundColor(int color) {
        // The frame is coloured, so the colour also shows behind the spinner and the connection
        // bar.
        View root = rootView != null ? rootView : getView();
        if (root != null) {
            root.setBackgroundColor(color);
        }
    }

    public void setTitle(String title) {
        // A null title clears the action bar title instead of passing null.
        if (getActivity() instanceof ActionBarHost) {
            ((ActionBarHost) getActivity()).setActionBarTitle(title != null ? title : "");
        }
    }

    public void refreshOptionsMenu() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.invalidateOptionsMenu();
        }
    }

    public void onTabActive(boolean isActive) {
        tabActive = isActive;
        // Only activation sets up the bars; deactivation just clears the flag.
        if (isActive) {
            setupActivityBars();
        }
    }

    private void setupActivityBars() {
        if (!(getActivity() instanceof BaseActivity)) return;
        BaseActivity activity = (BaseActivity) getActivity();
        // The action bar shows only when the activity wants it and this page does not suppress it.
        activity.setActionBarVisible(activity.shouldShowActionBar() && !suppressMainToolbar());
        activity.setToolbarElevation(!suppressesMainToolbarElevation());
        ThemeApplier.Builder topBar = activity.createTopBarBuilder();
        // A null builder leaves the top bar as it is.
        if (topBar != null) {
            topBar.apply();
        }
        activity.showBottomBar();
        activity.adjustLayout();
        // Invalidating last makes the activity rebuild the menu, which calls back into
        // onCreateOptionsMenu and addMenuItems.
        activity.invalidateOptionsMenu();
    }

    /**
     * The top bar's own primary and accent colours, which subclasses replace (a transparent block
     * page) or override with a palette or palette key.
     */
    public ThemeApplier.Builder getThemeBuilderForTopBar() {
        // Prefers the instance tied to the activity and falls back to the theming instance; with
        // neither, both colours stay null.
        ApplicationInstance instance = getActivity() == null ? null : ActivityUtils.getInstanceForActivity(getActivity());
        if (instance == null) {
            instance = ApplicationInstance.getInstanceForTheming();
        }
        ColorPalette topBar = instance == null ? null : instance.displayOptions.getPalette("topBar");
        // The target is the activity's main_toolbar; with no activity the builder has no target.
        return new ThemeApplier.Builder(getActivity()).setGravity(Gravity.TOP)
                .setPrimaryColor(topBar == null ? null : topBar.getPrimaryColor())
                .setPrimaryAccentColor(topBar == null ? null : topBar.getPrimaryAccentColor())
                .setTarget(getActivity() == null ? null : getActivity().findViewById(R.id.main_toolbar));
    }

    public ThemeApplier.Builder getThemeBuilderForBottomBar() {
        // Unlike the top bar, the colours come from the bottomBar palette key.
        return new ThemeApplier.Builder(getActivity()).setPaletteKey("bottomBar").setGravity(Gravity.BOTTOM);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        addMenuItems(menu);
    }

    public void addMenuItems(Menu menu) {
        if (getActivity() != null) {
            CastUtils.attachMenu(menu, getActivity());
        }
    }

    public boolean supportsKebabMenu() {
        return true;
    }

    public boolean suppressMainToolbar() {
        return false;
    }

    public boolean suppressesMainToolbarElevation() {
        return false;
    }

    public boolean supportsConnectionBar() {
        return true;
    }

    public int getSupportedOrientations() {
        // Defaults to portrait, either upright or upside down as the sensor reports.
        return ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
    }

    public boolean onBackKeyPressed() {
        return false;
    }

    /**
     * Hands permission results to the Fragment's own callback, which subclasses can override.
     */
    public void handleRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
