package com.lanmetra.thechurchapp

import android.annotation.SuppressLint
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import androidx.constraintlayout.widget.ConstraintLayout
import com.lanmetra.thechurchapp.handlers.common.TopBarStyle
import com.lanmetra.thechurchapp.valleyfamilychurch.R

/**
 * Activity for displaying fullscreen fragments that host XML-based layouts and handles setting up the appropriate
 * windows flags for true fullscreen viewing
 */
open class FullscreenFragmentActivity : FragmentHostActivity() {

  override fun getLayoutResId(): Int =
    R.layout.fullscreen_fragment_host_activity

  /**
   * The window flags are set before super.onCreate so the decor already draws behind the system
   * bars when the content view is inflated.
   */
  @SuppressLint("InflateParams")
  override fun onCreate(savedInstanceState: Bundle?) {
    val decorView = window.decorView
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      window.setDecorFitsSystemWindows(false)
    } else {
      var flags = decorView.systemUiVisibility
      flags = flags or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
      decorView.systemUiVisibility = flags
    }

    super.onCreate(savedInstanceState)
  }

  override fun adjustLayout() {
    super.adjustLayout()

    // make the update so that the fragment container is correctly anchored either to the toolbar
    // if it's showing, or to the top if not
    val container = findViewById<View>(R.id.fragment_container)

    val layoutParamsCL = container?.layoutParams as? ConstraintLayout.LayoutParams
    val topBarHandler = getTopBarHandler()

    // Transparent and hidden top bars let the content start at the top of the parent; any other
    // style pins it under toolbar_container. UNSET clears the previous anchor so
    // only one top constraint is active.
    if (topBarHandler?.topBarStyle === TopBarStyle.TRANSPARENT || topBarHandler?.topBarStyle === TopBarStyle.HIDDEN) {
      layoutParamsCL?.apply {
        topToBottom = ConstraintLayout.LayoutParams.UNSET
        topToTop = ConstraintLayout.LayoutParams.PARENT_ID
      }
    } else {
      layoutParamsCL?.topToTop = ConstraintLayout.LayoutParams.UNSET;
      layoutParamsCL?.topToBottom= R.id.toolbar_container
    }

    // Assigning the params back requests a new layout so the changed constraints take effect.
    if (layoutParamsCL != null) {
      container?.layoutParams = layoutParamsCL
    }
  }

  fun setSystemBarsVisible(visible: Boolean) {
    val decorView = window.decorView
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      val mask = WindowInsets.Type.systemBars()
      if (visible) {
        decorView.windowInsetsController?.show(mask)
      } else {
        decorView.windowInsetsController?.hide(mask)
      }
    } else {
      setLegacyFullscreenFlags(visible)
      val uiOptions = decorView.systemUiVisibility
      // Below API 31 only the navigation bar is toggled here; the status bar is handled by the
      // window fullscreen flags set just above.
      val flags = if (visible) uiOptions and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION.inv() else uiOptions or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
      decorView.systemUiVisibility = flags
    }
  }

  /**
   * FLAG_FULLSCREEN and FLAG_FORCE_NOT_FULLSCREEN are swapped as a pair so the two never stay set
   * at once. Note that true here means bars shown, not fullscreen.
   */
  private fun setLegacyFullscreenFlags(visible: Boolean) {
    if (visible) {
      window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
      window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
    } else {
      window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
      window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }
  }

  fun isTopBarShowing(): Boolean {
    val actionBar = supportActionBar
    return actionBar != null && actionBar.isShowing
  }
}
