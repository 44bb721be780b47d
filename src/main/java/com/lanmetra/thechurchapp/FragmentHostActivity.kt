/*
 * Reads a NavigationHandler from the intent and places its fragment in fragment_container. That
 * fragment then supplies the bar themes, the orientation, key and back handling, and the
 * permission results. The fragment is always looked up through the fragment manager, so after
 * recreation the restored fragment is the one used.
 */
package com.lanmetra.thechurchapp

import android.os.Bundle
import android.view.KeyEvent
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandlerFragment
import com.lanmetra.thechurchapp.valleyfamilychurch.R
import com.lanmetra.util.DeviceInfo
import com.lanmetra.util.ThemeApplier

/**
 * Shows the fragment of the navigation handler passed in the launching intent.
 */
open class FragmentHostActivity : BaseActivity() {

  /**
   * Null when the intent carries no handler; both the current-handler and the top-bar-handler
   * queries return it.
   */
  var navigationHandler: NavigationHandler? = null
    private set

  private val fragment: HandlerFragment?
    get() = supportFragmentManager.findFragmentById(R.id.fragment_container) as? HandlerFragment

  open fun getLayoutResId(): Int = R.layout.fragment_host_activity

  override fun getCurrentHandler(): NavigationHandler? = navigationHandler

  override fun getTopBarHandler(): NavigationHandler? = navigationHandler

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    navigationHandler = intent.getParcelableExtra(NavigationHandler.EXTRA_HANDLER)
    setContentView(getLayoutResId())
    // A pushed screen shows the up arrow in place of the side menu toggle; up closes the screen.
    appMenu?.drawerToggle?.apply {
      setHomeAsUpIndicator(androidx.appcompat.R.drawable.abc_ic_ab_back_material)
      isDrawerIndicatorEnabled = false
      setToolbarNavigationClickListener { finish() }
    }

    val handlerFragment = navigationHandler?.fragment
    // Runs only on first creation; on recreation the fragment manager restores the earlier
    // fragment, which the lookup below finds.
    if (savedInstanceState == null) {
      if (handlerFragment == null) {
        finish()
        return
      }
      // commitNow makes the fragment findable through the fragment property before the lines below
      // run.
      supportFragmentManager.beginTransaction().replace(R.id.fragment_container, handlerFragment).commitNow()
    }

    // With no fragment shown, orientation and activation are skipped.
    val shown = fragment ?: return
    // Phones take the fragment's supported orientations; tablets keep the default.
    if (!DeviceInfo.isTablet()) requestedOrientation = shown.supportedOrientations
    shown.onTabActive(true)
  }

  override fun createTopBarBuilder(): ThemeApplier.Builder? = fragment?.themeBuilderForTopBar ?: super.createTopBarBuilder()

  override fun createBottomBarBuilder(): ThemeApplier.Builder? = fragment?.themeBuilderForBottomBar ?: super.createBottomBarBuilder()

  override fun dispatchKeyEvent(event: KeyEvent): Boolean {
    val current = fragment
    // A React Native fragment sees key events first; only the events it does not consume reach the
    // activity.
    if (current is ReactNativeHandlerFragment && current.dispatchKeyEvent(event)) return true
    return super.dispatchKeyEvent(event)
  }

  @Deprecated("Deprecated in Java")
  override fun onBackPressed() {
    // An open app menu closes first, as on the main screen.
    if (isAppMenuOpen) {
      dismissAppMenu()
      return
    }
    // The fragment may consume back next; otherwise the superclass handles it.
    if (fragment?.onBackKeyPressed() == true) return
    super.onBackPressed()
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    fragment?.handleRequestPermissionsResult(requestCode, permissions, grantResults)
  }
}
