package com.lanmetra.thechurchapp

import android.annotation.TargetApi
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable
import androidx.appcompat.view.ActionMode
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler
import com.facebook.react.modules.core.PermissionAwareActivity
import com.facebook.react.modules.core.PermissionListener
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler
import com.lanmetra.thechurchapp.handlers.common.TopBarStyle
import com.lanmetra.thechurchapp.media.MediaPlayer
import com.lanmetra.thechurchapp.valleyfamilychurch.R
import com.lanmetra.util.ActionBarHost
import com.lanmetra.util.ActivityUtils
import com.lanmetra.util.ApplicationInstance
import com.lanmetra.util.ThemeApplier
import com.lanmetra.widgets.FadingTextView
import com.lanmetra.widgets.appMenu.AppMenu

/**
 * \brief BaseActivity is a base activity that adds support for navigation handlers
 * as well as an AppMenu
 *
 * \sa AppCompatActivity, ActionBarHost, AppMenu, NavigationHandler
 */
open class BaseActivity : AppCompatActivity(), DefaultHardwareBackBtnHandler, ActionBarHost, PermissionAwareActivity {
  /**
   * Created once by setupToolbar when usesAppMenu() is true, and released and cleared in
   * onDestroy.
   */
  var appMenu: AppMenu? = null
    private set
  private var permissionListener: PermissionListener? = null
  private var activityResultListener: ActivityResultListener? = null
  private var titleClickListener: View.OnClickListener? = null

  open fun getCurrentHandler(): NavigationHandler? = null

  open fun getTopBarHandler(): NavigationHandler? = null

  val toolbar: Toolbar?
    get() = findViewById(R.id.main_toolbar)

  open fun getStructure(): Any? = null

  fun getRetainedObject(): Any? = lastCustomNonConfigurationInstance

  @Deprecated("Deprecated in Java")
  override fun onRetainCustomNonConfigurationInstance(): Any? = getStructure()

  open fun refreshAppMenu(applicationInstance: ApplicationInstance) {
    appMenu?.refresh()
  }

  protected open fun usesAppMenu(): Boolean {
    return true
  }

  protected open fun createTitleClickListener(titleView: FadingTextView?): View.OnClickListener? {
    return null
  }

  open fun adjustLayout() {

  }

  /**
   * The action mode bar is themed with the same top bar palette, so contextual modes match the
   * toolbar colours.
   */
  override fun onWindowStartingSupportActionMode(callback: ActionMode.Callback): ActionMode? {
    val actionMode = super.onWindowStartingSupportActionMode(callback)

    createTopBarBuilder()?.setTarget(actionMode)?.apply()

    return actionMode
  }

  open fun createTopBarBuilder(): ThemeApplier.Builder? {
    return ThemeApplier.Builder(this).setPaletteKey("topBar").setGravity(Gravity.TOP)
  }

  /**
   * The style is stored on the handler before the builder runs, so apply() sees the new style.
   */
  open fun setTopBarStyle(topBarStyle: TopBarStyle, animate: Boolean) {
    val topBarHandler = getTopBarHandler()
    topBarHandler?.topBarStyle = topBarStyle
    createTopBarBuilder()?.setAnimate(animate)?.apply()
  }

  /**
   * Runs after every setContentView, so a layout without main_drawer_layout gets no support action
   * bar and no app menu.
   */
  protected open fun setupToolbar() {
    // if this activity doesn't have a toolbar, just bail now
    if (findViewById<View>(R.id.main_drawer_layout) == null) {
      return
    }
    val toolbar = findViewById<Toolbar>(R.id.main_toolbar)
    setSupportActionBar(toolbar)

    // set up up the title view
    setupTitleView()

    // create the app menu if this activity uses one, otherwise leave the default menu support on
    if (usesAppMenu() && appMenu == null) {
      appMenu = AppMenu(this)
      AppMenu.setDefaultMenuEnabled(this, false)
    } else if (!usesAppMenu()) {
      AppMenu.setDefaultMenuEnabled(this, true)
    }

    // show or hide the action bar and enable the up button when the app menu has a drawer toggle
    val actionBar = supportActionBar
    // The action bar flag only turns home-as-up on when the app menu has a drawer toggle to draw
    // the indicator; when hidden it is always turned off.
    if (actionBar != null) {
      // Titles show in actionbar_title alone, so the toolbar's own title (the activity label) is hidden.
      actionBar.setDisplayShowTitleEnabled(false)
      val showActionBar = shouldShowActionBar()
      setActionBarVisible(showActionBar)
      if (showActionBar) {
        if (appMenu?.drawerToggle != null) {
          actionBar.setDisplayHomeAsUpEnabled(true)
        }
      } else {
        actionBar.setDisplayHomeAsUpEnabled(false)
      }
    }
  }

  /**
   * The title starts unclickable; the listener is only attached later through setTitleClickable,
   * so subclasses build it here but it stays inactive until asked.
   */
  protected fun setupTitleView() {
    // setup click/long-click actions in the title
    val titleView = findViewById<FadingTextView>(R.id.actionbar_title)
    if (titleView != null) {
      titleView.isClickable = false
    }
    titleClickListener = createTitleClickListener(titleView)
  }


  /**
   * Abstracts whether the actionbar/toolbar should be visible or not for the activity. Defaults
   * to true if the 'suppress_actionbar' extra does not exist on the launching intent
   */
  open fun shouldShowActionBar(): Boolean {
    // Any value of the extra, even an empty string, suppresses the action bar; only its absence
    // shows it.
    return intent?.getStringExtra("suppress_actionbar") == null
  }


  /**
   * Show or hide the action bar.
   */
  fun setActionBarVisible(show: Boolean) {
    val actionBar = supportActionBar
    if (show) actionBar?.show()
    else actionBar?.hide()
  }

  /**
   * Set whether the ActionBar should be elevated or not.
   */
  fun setToolbarElevation(elevated: Boolean) {
    val toolbarView = findViewById<View>(R.id.main_toolbar)
    if (toolbarView != null) {
      ViewCompat.setElevation(toolbarView, if (elevated) TheChurchApp.getAppContext().resources.getDimension(R.dimen.toolbar_elevation) else 0f)
    }
  }

  open fun showBottomBar() {
    createBottomBarBuilder()?.apply()
  }

  open fun createBottomBarBuilder(): ThemeApplier.Builder? {
    return ThemeApplier.Builder(this).setPaletteKey("bottomBar").setGravity(Gravity.BOTTOM)
  }

  /**
   * {@inheritDoc}
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    TheChurchApp.onSessionResume(this)
  }

  /**
   * {@inheritDoc}
   */
  override fun onDestroy() {
    super.onDestroy()
    // Destroy and clear the menu so a finished activity holds no reference through it.
    if (appMenu !== null) {
      appMenu?.destroy()
      appMenu = null
    }

    // The media cache is only cleared on a real finish, not when the system destroys the activity
    // for a configuration change.
    if (isFinishing) {
      TheChurchApp.clearMediaCache()
    }
  }

  val isAlive: Boolean
    get() = !isFinishing && !isDestroyed

  /**
   * The session resume is reported before super.onStart, and again in onCreate, so both a fresh
   * launch and a return from the background count.
   */
  override fun onStart() {
    TheChurchApp.onSessionResume(this)
    super.onStart()
  }


  /**
   * {@inheritDoc}
   */
  override fun onPrepareOptionsMenu(menu: Menu): Boolean {
    // Add the top-level stuff
    ActivityUtils.prepareOptionsMenu(menu, this)
    // The built menu takes the top bar's colours; no gravity tints the menu alone, not the system bars.
    createTopBarBuilder()?.setTarget(menu)?.setGravity(Gravity.NO_GRAVITY)?.apply()
    return true
  }

  /**
   * {@inheritDoc}
   */
  override fun onOptionsItemSelected(item: MenuItem): Boolean {

    // if it wasn't handled by the currently active menu, then let the top level items have a go
    var handled = appMenu?.drawerToggle?.onOptionsItemSelected(item)
    if (handled == true) {
      return true
    }

    val itemId = item.itemId
    // Home first closes an open app menu; only when the menu is already closed does it finish the
    // activity.
    if (itemId == android.R.id.home) {
      ActivityUtils.onHomePressed(this)

      // if the app menu is open, close it
      if (isAppMenuOpen) {
        dismissAppMenu()
        return true
      }

      // otherwise, close this activity
      finish()
      return true
    }

    return when (itemId) {
      R.id.menuitem_chat -> {
        ActivityUtils.openChat()
        true
      }

      R.id.nowPlayingButton -> {
        MediaPlayer.getInstance().showNowPlaying(this)
        return true
      }

      else -> super.onOptionsItemSelected(item)
    }
  }

  /**
   * {@inheritDoc}
   */
  override fun onResume() {
    super.onResume()

    // let the global app context track this
    TheChurchApp.onActivityResume(this)

    // let the AppMenu know
    if (appMenu !== null) {
      // The menu is told which handler is on screen each time the activity comes back to the
      // front.
      appMenu?.startTracking(getCurrentHandler())
    }
  }

  override fun setIcon(icon: Drawable?) {
    appMenu?.drawerToggle?.setHomeAsUpIndicator(icon)
  }

  /**
   * Sets an String value that will appear in the Action Bar title
   *
   * @param title a String value that will appear in the Action Bar title
   */
  override fun setActionBarTitle(title: String) {
    val titleView = findViewById<FadingTextView>(R.id.actionbar_title)
    if (titleView !== null) {
      titleView.text = title
    }
  }

  /**
   * Determines whether the AppMenu is currently open
   */
  val isAppMenuOpen: Boolean
    get() = if (appMenu === null) false else appMenu?.isOpen() as Boolean


  /**
   * Closes the AppMenu
   */
  fun closeAppMenu() {
    appMenu?.close()
  }

  fun setTitleClickable(clickable: Boolean) {
    // setup click/long-click actions in the title
    val titleView = findViewById<FadingTextView>(R.id.actionbar_title)
    if (titleView != null) {
      titleView.isClickable = clickable
      titleView.setOnClickListener(if (clickable) titleClickListener else null)
    }
  }

  /**
   * Dismisses the AppMenu if it's open.
   */
  fun dismissAppMenu() {
    val localAppMenu = appMenu
    if (localAppMenu !== null) {
      if (localAppMenu.isOpen()) {
        localAppMenu.dismiss()
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  override fun onPause() {
    super.onPause()
    // Tracking is only stopped when the activity is leaving for good; a plain pause keeps the
    // handler tracked for the next onResume.
    if (isFinishing) {

      // first stop tracking this
      val currentHandler = getCurrentHandler()
      val localAppMenu = appMenu
      if (currentHandler !== null && localAppMenu !== null) {
        localAppMenu.stopTracking(currentHandler)
      }
    }

    TheChurchApp.onSessionPause()
  }

  /**
   * {@inheritDoc}
   */
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    if (activityResultListener !== null) {
      activityResultListener?.onResult(requestCode, resultCode, data)
    }
  }

  /**
   * {@inheritDoc}
   */
  override val navigationIcon: Drawable?
    get() = drawerToggleDelegate?.themeUpIndicator

  /**
   * {@inheritDoc}
   */
  override val drawerArrow: DrawerArrowDrawable?
    get() = appMenu?.drawerToggle?.drawerArrowDrawable

  /**
   * {@inheritDoc}
   */
  override fun setDrawerArrow(item: DrawerArrowDrawable?) {
    // A null item is ignored, so the current drawer arrow stays in place.
    if (item !== null) {
      appMenu?.drawerToggle?.setDrawerArrowDrawable(item)
    }
  }

  /**
   * The result goes only to the listener from the latest requestPermissions call; with none set it
   * is dropped.
   */
  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
    if (permissionListener != null) {
      permissionListener?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
  }

  @TargetApi(Build.VERSION_CODES.M)
  override fun requestPermissions(permissions: Array<String>, requestCode: Int, listener: PermissionListener) {
    permissionListener = listener
    super.requestPermissions(permissions, requestCode)
  }

  /**
   * {@inheritDoc}
   */
  override fun invokeDefaultOnBackPressed() {
    super.onBackPressed()
  }

  override fun setContentView(view: View) {
    super.setContentView(view)
    setupToolbar()
  }

  override fun setContentView(layoutResID: Int) {
    super.setContentView(layoutResID)
    setupToolbar()
  }

  fun setActivityResultListener(listener: ActivityResultListener?) {
    activityResultListener = listener
  }

  /**
   * The returned flag is not read by this activity; every result goes to the one listener set
   * here.
   */
  interface ActivityResultListener {
    fun onResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean
  }
}
