/*
 * Hosts the app's main screen: it inflates a tabbed layout, gets an app structure either from a
 * retained object or by asking ApiConfig to resolve an app key, and fills a BottomTabController
 * with that structure's navigation items. Resolution results come back through the AppLoadListener
 * callbacks, and both callbacks lead to initializeContent. initializeContent swaps in the inflated
 * layout, sets up bars and tabs, then runs the action handlers queued in TheChurchApp.handlers.
 * The `initialized` flag is shared by showLoadingView, the Android 12+ pre-draw hold and
 * initializeContent. Back presses, key events and permission results go to the fragment of the
 * selected tab.
 */
package com.lanmetra.thechurchapp

import analytics.Tracker
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.lanmetra.thechurchapp.api.ApiConfig
import com.lanmetra.thechurchapp.api.AppLoadListener
import com.lanmetra.thechurchapp.dataObjects.AppLoadContext
import com.lanmetra.thechurchapp.handlers.app.AppHandler
import com.lanmetra.thechurchapp.handlers.common.ActionHandler
import com.lanmetra.thechurchapp.handlers.common.ContentItem
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler
import com.lanmetra.thechurchapp.handlers.common.NavigationState
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandlerFragment
import com.lanmetra.thechurchapp.handlers.common.TopBarStyle
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary
import com.lanmetra.thechurchapp.valleyfamilychurch.R
import com.lanmetra.util.ActivityUtils
import com.lanmetra.util.AnalyticsTracker
import com.lanmetra.util.ApplicationInstance
import com.lanmetra.util.DeviceInfo
import com.lanmetra.util.JsonUtils
import com.lanmetra.util.ThemeApplier
import com.lanmetra.util.ViewHelper
import com.lanmetra.util.trigger.TriggerKey
import com.lanmetra.widgets.FadingTextView
import com.lanmetra.widgets.appMenu.AppMenu
import com.bumptech.glide.Glide
import com.lanmetra.util.ImageLoader

open class MainActivity : BaseActivity(), AppLoadListener
{

    // The structure on screen. It is set from a retained object in onCreate, from the current
    // ApplicationInstance in initializeContent, or by applyAppInstance, and it is also returned as
    // the current handler.
    private var structure: ApplicationStructure? = null
    // Inflated in onCreate with no parent and not shown until initializeContent calls
    // setContentView, so onCreate must run before any content initialization.
    private lateinit var rootView: View
    var navigator: BottomTabController? = null
        private set
    // False until initializeContent has finished. Once it is true, showLoadingView does nothing
    // and the Android 12+ pre-draw listener lets frames through.
    var initialized = false
    // Tab index restored from the "selected_index" saved state. It is passed to replaceItems as
    // the starting tab and is the fallback in getTopBarHandler while no navigator position exists.
    private var selectedIndex = 0

    private fun logDebugMode()
    {
        ActivityUtils.logInfo("Debug mode is ON")
    }

    // Only sub apps get a loading screen here; for other apps the chosen layout is the splash, and
    // the method returns before touching any view.
    fun showLoadingView()
    {
        if (initialized) return

        val loadingLayout = if (ApplicationInstance.getCurrentInstance().isSubApp) R.layout.app_loading_view else R.layout.splash

        if (loadingLayout == R.layout.splash) return

        // The loading layout is recognised by its loading_image_view. It is set only when that
        // view is missing, so repeated calls do not inflate it again.
        val currentLayout = if (findViewById<View>(R.id.loading_image_view) == null) R.layout.splash else R.layout.app_loading_view

        if (currentLayout != loadingLayout)
            DataBindingUtil.setContentView<ViewDataBinding>(this@MainActivity, loadingLayout)

        // Identical white-on-black colors are applied twice, first with Gravity.TOP and then with
        // Gravity.BOTTOM.
        ThemeApplier.Builder(this).apply {
            setPrimaryColor(Color.WHITE)
            setPrimaryAccentColor(Color.BLACK)
            setGravity(Gravity.TOP)
            apply()
        }

        ThemeApplier.Builder(this).apply {
            setPrimaryColor(Color.WHITE)
            setPrimaryAccentColor(Color.BLACK)
            setGravity(Gravity.BOTTOM)
            apply()
        }

        // May be null when the app defines no LOADING state, in which case no image is loaded and
        // the text is cleared.
        val loadingItem = ApplicationInstance.getCurrentInstance().states?.getNavigationItemForState(NavigationState.LOADING)
        val loadingImageView = findViewById<ImageView>(R.id.loading_image_view)
        if (loadingImageView != null)
        {
            val imageSize = resources.getDimensionPixelSize(R.dimen.app_loading_view_image_size)
            // Asks for a square image whose side is the loading image dimension in pixels.
            val loadingImageUrl = if (loadingItem?.images != null) loadingItem.images.getOptimalUrl(imageSize, imageSize, "icon_circle") else null
            if (loadingImageUrl != null)
            {
                ImageLoader.load(loadingImageUrl.toString(), Glide.with(this))
                        .listener(object : RequestListener<Drawable> {
                            override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>, dataSource: DataSource, isFirstResource: Boolean): Boolean
                            {
                                // The image container is shown only once an image has actually
                                // arrived. Returning false leaves Glide to put the drawable into
                                // the target as usual.
                                ViewHelper.setVisible(findViewById<View>(R.id.loading_image_view_container), true)
                                return false
                            }

                            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean
                            {
                                // Returning false lets Glide handle the failure its usual way; the
                                // container is not made visible.
                                return false
                            }
                        })
                        .into(loadingImageView)
            }
        }

        val loadingTextView = findViewById<TextView>(R.id.loading_text_view)
        if (loadingTextView != null)
        {
            // The title is shown only when the loading item has images; otherwise the text is set
            // to null.
            ViewHelper.setText(loadingTextView, if (loadingItem?.images != null) loadingItem.title else null, true)
        }

        val cancelButton = findViewById<Button>(R.id.loading_cancel_button)
        // Cancelling restores the saved app stack, which ApplicationInstance.launch stored before
        // this activity was started.
        cancelButton?.setOnClickListener { onRestoreClick(it) }
    }

    // Prefers the bottom-bar theme of the selected tab's fragment and falls back to the base
    // builder. Whichever is used is aimed at the navigator's bottom tab bar; the result is null
    // only if both are null.
    override fun createBottomBarBuilder(): ThemeApplier.Builder? = (getTopBarHandler()?.fragment?.themeBuilderForBottomBar ?: super.createBottomBarBuilder())?.setTarget(navigator?.bottomTabBar)

    override fun createTopBarBuilder(): ThemeApplier.Builder? = getTopBarHandler()?.fragment?.themeBuilderForTopBar ?: super.createTopBarBuilder()

    override fun createTitleClickListener(titleView: FadingTextView?): View.OnClickListener?
    {
        return View.OnClickListener { onTitleClick(this@MainActivity, it) }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean
    {
        // If navigator is null the safe call stops the whole expression, so the `!!` is never
        // reached. A React Native fragment on the selected tab gets the first chance to consume
        // the key.
        val currentFragment = navigator?.fragmentAt(navigator!!.selectedPosition)
        if (currentFragment is ReactNativeHandlerFragment && currentFragment.dispatchKeyEvent(event)) return true
        return super.dispatchKeyEvent(event)
    }

    // Errors from an instance that is no longer current, or that arrive after the activity died,
    // only get logged. A Setup error with non-empty constants, or a Structure error with a
    // structure that has content, also stops here because the existing data can still be used. In
    // every other case the content is initialized and the tabs get placeholders.
    override fun onAppLoadError(appInstance: ApplicationInstance, appLoadContext: AppLoadContext, e: Exception?)
    {
        Log.e("MainActivity", "App Key Resolver Error: ${e?.toString() ?: "unknown"}")

        if (!isAlive) return
        if (appInstance !== ApplicationInstance.getCurrentInstance()) return

        when (appLoadContext)
        {
            AppLoadContext.Setup -> if (JsonUtils.hasContent(appInstance.constants)) return
            AppLoadContext.Structure -> if (appInstance.structure != null && appInstance.structure.hasContent()) return
            else -> {}
        }

        initializeContent()

        // Create temporary items.
        val items = (0..3).map { _ ->
            ContentItem()
                    .apply { navigationHandler = NavigationHandler.CreateHandler("list", null as String?) }
        }
        navigator?.replaceItems(items, selectedIndex)
    }

    // Attaches the top of the view pager below toolbar_container when a top bar is visible, or to
    // the parent top when the style is TRANSPARENT or HIDDEN, so content can run under the bar.
    // When there is no top-bar handler the style is null, which matches neither value, so that
    // case takes the visible-bar path.
    override fun adjustLayout()
    {
        super.adjustLayout()

        val viewPager = findViewById<View>(R.id.viewPager)
        val viewPagerLayoutParams = viewPager?.layoutParams as? ConstraintLayout.LayoutParams
        var isTopBarHidden = true
        if (getTopBarHandler()?.topBarStyle != TopBarStyle.TRANSPARENT && getTopBarHandler()?.topBarStyle != TopBarStyle.HIDDEN)
        {
            viewPagerLayoutParams?.topToTop = ConstraintLayout.LayoutParams.UNSET
            viewPagerLayoutParams?.topToBottom = R.id.toolbar_container
            isTopBarHidden = false
        }

        if (isTopBarHidden)
        {
            viewPagerLayoutParams?.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            viewPagerLayoutParams?.topToBottom = ConstraintLayout.LayoutParams.UNSET
        }

        // Assigning the params back makes the view request a new layout, which is what applies the
        // changed constraints.
        viewPagerLayoutParams?.let { viewPager?.layoutParams = it }
    }

    override fun setupToolbar()
    {
        super.setupToolbar()
        // The side-menu trigger fires only when the action bar is shown and the menu view exists.
        // The search trigger additionally needs search to be enabled and the app not to be a
        // container app. Both triggers use the menu button id.
        if (shouldShowActionBar() && toolbar != null && appMenu?.getMenuView() != null)
        {
            ApplicationInstance.getCurrentInstance().triggerManager.fire(TriggerKey.SIDEMENU, R.id.app_menu_button)
            if (ApplicationInstance.getSearchProviderInstance().isSearchEnabled && !ApplicationInstance.getCurrentInstance().isContainerApp)
            {
                ApplicationInstance.getCurrentInstance().triggerManager.fire(TriggerKey.SEARCH, R.id.app_menu_button)
            }
        }
    }

    override fun onAppLoaded(appInstance: ApplicationInstance)
    {
        if (appInstance !== ApplicationInstance.getCurrentInstance()) return
        initializeContent()
    }

    // The top bar needs both the base condition and the app's showTopBar display option.
    override fun shouldShowActionBar(): Boolean = super.shouldShowActionBar() && ApplicationInstance.getCurrentInstance().displayOptions.showTopBar

    override fun refreshAppMenu(applicationInstance: ApplicationInstance)
    {
        this.appMenu?.refresh()
    }

    override fun showBottomBar()
    {
        // main_drawer_layout exists only in the main layout, so the bottom bar stays hidden while
        // the splash or loading layout is on screen.
        if (findViewById<View>(R.id.main_drawer_layout) == null) return
        super.showBottomBar()
    }

    override fun onConfigurationChanged(newConfig: Configuration)
    {
        super.onConfigurationChanged(newConfig)
        // Re-broadcasts every configuration change as an implicit broadcast with the
        // "onConfigurationChanged" action, carrying the Configuration (a Parcelable) as
        // "newConfig".
        val newIntent = Intent("onConfigurationChanged")
        newIntent.putExtra("newConfig", newConfig)
        sendBroadcast(newIntent)
    }

    @SuppressLint("InflateParams")
    override fun onCreate(savedInstanceState: Bundle?)
    {
        // Edge-to-edge drawing is set up before super.onCreate: Android 12+ uses
        // setDecorFitsSystemWindows, older versions use the layout flags.
        val decorView = window.decorView

        // Tell the decorView it can draw under the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            window.setDecorFitsSystemWindows(false)
        }
        else
        {
            decorView.systemUiVisibility = decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        }

        Log.i("MainActivity", "starting onCreate()")
        super.onCreate(savedInstanceState)

        this.initialized = false
        TheChurchApp.updateLaunchTimestamp()

        // No transition animation, and a 32-bit window format.
        overridePendingTransition(0, 0)
        window.setFormat(PixelFormat.RGBA_8888)

        if (savedInstanceState == null)
        {
            // On a fresh start below Android 12 the splash layout is shown. On Android 12+ nothing
            // is set here, and waitForFirstDraw holds back drawing instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
            {
                DataBindingUtil.setContentView<ViewDataBinding>(this, R.layout.splash)
            }
        }
        else
        {
            // After recreation, the tab that was selected is restored.
            selectedIndex = savedInstanceState.getInt("selected_index")
        }

        // Handle migration of existing media downloads file structure.
        PlaylistLibrary.checkAndMigrateMediaDownloads(this)

        ActivityUtils.configure(this)

        // The main layout is inflated now so the BottomTabController can bind to it, but it
        // becomes the content view only in initializeContent.
        this.rootView = ViewHelper.inflate(R.layout.main_activity, null, this)
        this.navigator = BottomTabController(this, rootView)

        // A structure left by a previous instance of the activity is used directly when it has
        // content, which skips the app load.
        this.structure = getRetainedObject() as? ApplicationStructure
        // Must be registered before initializeContent can set initialized. Otherwise the pre-draw
        // listener would miss the first frame it is meant to hold back.
        waitForFirstDraw()

        if (structure != null && structure!!.hasContent())
        {
            initializeContent()
            return
        }

        // Phones are locked to portrait (either way up, following the sensor); tablets may rotate.
        if (!DeviceInfo.isTablet()) requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        var appKey: String? = intent.getStringExtra("appKey")
        // When the intent carries no "appKey" and ApiConfig does not say to skip the default, a
        // fixed default key is used; otherwise loadApp may receive null.
        if (appKey == null && !ApiConfig.skipDefaultAppKey()) appKey = "YOUR_APP_KEY"
        // The result arrives later through onAppLoaded or onAppLoadError.
        loadApp(appKey)
        AnalyticsTracker.setUserProperties()
        Log.i("MainActivity", "finishing onCreate()")
    }

    override fun onDestroy()
    {
        super.onDestroy()
        // Tab handlers are destroyed only when the activity is really going away, not when it is
        // being recreated for a configuration change.
        if (!isChangingConfigurations)
        {
            navigator?.destroyHandlers()
        }
        // Paired with onStart: after a destroy, the next onStart sees isInForeground as true, logs
        // the debug-mode line, increments the launch count and calls setInBackground.
        TheChurchApp.setInForeground()
    }

    // Back first closes an open app menu, then lets the selected tab's HandlerFragment consume the
    // key, and otherwise falls through to the default behaviour. The fragment check also needs a
    // toolbar.
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if (isAppMenuOpen)
            {
                dismissAppMenu()
                return true
            }
            if (toolbar != null && navigator != null)
            {
                val selectedIndex = navigator!!.selectedPosition
                val fragment = navigator!!.fragmentAt(selectedIndex)
                if (fragment is HandlerFragment && fragment.onBackKeyPressed())
                {
                    return true
                }
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Permission results are passed only to the fragment of the selected tab, and only if it
        // is a HandlerFragment.
        if (navigator != null)
        {
            val selectedIndex = navigator!!.selectedPosition
            val fragment = navigator!!.fragmentAt(selectedIndex)
            if (fragment is HandlerFragment)
            {
                fragment.handleRequestPermissionsResult(requestCode, permissions, grantResults)
            }
        }
    }

    override fun onResume()
    {
        // App menus are reset before the base class resumes.
        AppMenu.resetAll()
        super.onResume()
    }

    override fun onSaveInstanceState(outState: Bundle)
    {
        super.onSaveInstanceState(outState)
        // Stores the navigator's current tab, or 0 when there is no navigator.
        selectedIndex = navigator?.selectedPosition ?: 0
        outState.putInt("selected_index", selectedIndex)
    }

    override fun onStart()
    {
        super.onStart()
        if (TheChurchApp.isInForeground())
        {
            logDebugMode()
            TheChurchApp.incrementLaunchCount()
            TheChurchApp.setInBackground()
        }
    }

    override fun getStructure(): Any?
    {
        return this.structure
    }

    override fun getCurrentHandler(): NavigationHandler?
    {
        return this.structure
    }

    override fun getTopBarHandler(): NavigationHandler?
    {
        // Uses the navigator's position when there is one; with no navigator it gets -1 and falls
        // back to the saved index.
        var index = navigator?.selectedPosition ?: -1
        if (index < 0) index = this.selectedIndex
        // An index out of range for navigationItems (a saved index past a new structure's items)
        // gives no handler.
        return structure?.navigationItems?.getOrNull(index)?.navigationHandler
    }

    // Takes the current instance's structure and clears the saved app stack before checking
    // whether the activity is alive, so both happen even if the activity has died.
    private fun initializeContent()
    {
        Log.i("MainActivity", "initializeContent()")
        structure = ApplicationInstance.getCurrentInstance().structure
        ApplicationInstance.removeSavedAppStack()

        if (!isAlive) return

        if (!DeviceInfo.isTablet()) requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT

        // If an app handler is pending, load its app instead and stop here.
        for (actionHandler in TheChurchApp.handlers)
        {
            // Only the first AppHandler found is used. The loop returns right after removing it,
            // so iteration never continues over the changed collection. With an empty app key the
            // handler is dropped and nothing is loaded.
            if (actionHandler is AppHandler)
            {
                TheChurchApp.handlers.remove(actionHandler)
                if (JsonUtils.isNotEmpty(actionHandler.appKey))
                {
                    loadApp(actionHandler.appKey)
                }
                return
            }
        }

        // From here on the main layout replaces the splash or loading screen.
        setContentView(rootView)

        // Attach the React Native bridge to this activity.
        ReactPlatformBridge.setupCommonModule(this, null)

        val showBottomBar = ApplicationInstance.getCurrentInstance().displayOptions.showBottomBar
        // Shows or hides the bottom tab bar according to the app's showBottomBar display option.
        ViewHelper.setVisible(rootView.findViewById(R.id.bottom_tabbar), showBottomBar)

        setupToolbar()

        // The tabs are filled before pending handlers run, so drainPendingHandlers can match
        // handlers against them.
        this.navigator?.replaceItems(structure?.navigationItems, selectedIndex)
        // Handle the remaining pending handlers.
        drainPendingHandlers()
        Tracker.notifyContentInitialized()

        // Layout is adjusted after the tabs are filled so getTopBarHandler sees the selected
        // item's bar style. `initialized` is set last, which releases the pre-draw hold.
        adjustLayout()
        initialized = true
    }

    /**
     * Holds back drawing of the content until it has been initialized.
     */
    private fun waitForFirstDraw()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            val content = findViewById<View>(android.R.id.content)
            // Returning false from onPreDraw cancels that draw pass. Once initialized is true, the
            // listener removes itself and allows drawing.
            content.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener
            {
                override fun onPreDraw(): Boolean
                {
                    return if (this@MainActivity.initialized)
                    {
                        content.viewTreeObserver.removeOnPreDrawListener(this)
                        true
                    }
                    else
                    {
                        false
                    }
                }
            })
        }
    }

    private fun loadApp(appKey: String?)
    {
        // Resolution is asynchronous and reports back to this activity through its AppLoadListener
        // callbacks.
        ApiConfig.getInstance().resolveApp(appKey, this)
    }

    /**
     * Handles all pending action handlers in the global handlers collection.
     */
    private fun drainPendingHandlers()
    {
        // Always takes the front handler and removes it before navigating, so handlers queued
        // while navigating are handled in the same loop; it ends only when the queue is empty.
        while (TheChurchApp.handlers.size > 0)
        {
            val actionHandler = TheChurchApp.handlers[0]
            TheChurchApp.handlers.remove(actionHandler)
            navigateToHandler(actionHandler)
        }
    }

    // Only NavigationHandlers are acted on. For one equal to a tab's handler, for example the
    // third item, index 2 is selected in the navigator and, if shown, in the bottom bar, which
    // uses the index as the item id. Any other handler gets a "sapTimestamp" extra holding the
    // current time in milliseconds and is navigated to, with the content-unavailable error shown
    // when that fails.
    fun navigateToHandler(action: ActionHandler?)
    {
        if (action == null) return
        if (action is NavigationHandler)
        {
            val itemIndex = structure?.navigationItems?.indexOfFirst { action == it.navigationHandler } ?: -1
            if (itemIndex >= 0)
            {
                if (navigator != null) {
                    if (ApplicationInstance.getCurrentInstance().displayOptions.showBottomBar)
                        navigator?.bottomTabBar?.setSelectedItemId(itemIndex)
                    navigator?.selectItem(itemIndex)
                }
            }
            else
            {
                action.setExtra("sapTimestamp", System.currentTimeMillis().toString())
                NavigationHandler.navigateOrShowError(action, this, R.string.error_content_is_unavailable, 0)
            }
        }
    }

    // A structure with content is shown at once: every item's fragment is reset first so the tabs
    // build fresh fragments. Without such a structure the app is resolved again by its key,
    // asynchronously.
    fun applyAppInstance(appInstance: ApplicationInstance?)
    {
        if (appInstance == null) return

        // If the instance has complete structure, load it now. Otherwise, we'll have to load it asynchronously.
        if (appInstance.structure != null && appInstance.structure.hasContent())
        {
            structure = appInstance.structure
            structure?.navigationItems?.forEach { item -> item.navigationHandler?.resetFragment() }
            initializeContent()
        }
        else
        {
            loadApp(appInstance.appKey)
        }
    }

    private fun onRestoreClick(@Suppress("UNUSED_PARAMETER") v: View)
    {
        ApplicationInstance.restoreSavedAppStack()
    }

    private fun onTitleClick(context: MainActivity, view: View)
    {
        // A title tap is forwarded to the selected item's handler as a click on the action bar
        // title id.
        val selected = context.navigator?.getSelectedItem()
        selected?.navigationHandler?.onActionItemClicked(R.id.actionbar_title)
    }

    companion object
    {
        // Marked @JvmStatic so Java code can call it without the Companion qualifier; it only
        // delegates to launch.
        @JvmStatic
        fun start(appKey: String, context: Context, intentFlags: Int)
        {
            launch(appKey, context, intentFlags)
        }

        /**
         * Launches the specified app, saving the current app stack first.
         */
        fun launch(appKey: String, context: Context, intentFlags: Int)
        {
            // The current stack is saved first so a loading screen's cancel button can restore it.
            // Sub-app keys open SubAppMainActivity, all others MainActivity.
            ApplicationInstance.saveStack()
            val cls: Class<*> = if (ApplicationInstance.getInstance(appKey).isSubApp) SubAppMainActivity::class.java else MainActivity::class.java

            val intent = Intent(context, cls).apply {
                addFlags(intentFlags)
                putExtra("appKey", appKey)
            }
            context.startActivity(intent)
            // When started from an activity, the transition animation is suppressed, as in
            // onCreate.
            if (context is Activity) context.overridePendingTransition(0, 0)
        }
    }
}
