package com.lanmetra.thechurchapp.handlers.common

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.facebook.react.ReactApplication
import com.facebook.react.ReactDelegate
import com.facebook.react.ReactNativeHost
import com.lanmetra.thechurchapp.PassThroughReactDelegate
import com.lanmetra.thechurchapp.valleyfamilychurch.R
import com.lanmetra.util.ReactDelegateUtils

/**
 * Host fragment for Handlers that have React-Native content
 */
abstract class ReactNativeHandlerFragment : HandlerFragment {

    abstract fun getReactMainComponentName(): String

    override fun getLayoutResourceId(): Int {
        return R.layout.react_container
    }

    protected open val reactNativeHost: ReactNativeHost
        get() {
            return (activity?.application as ReactApplication).reactNativeHost
        }

    protected open fun reactNativePassThroughTouchesEnabled(): Boolean {
        // By default this returns false. Subclasses return true to use a delegate that passes touches through.
        return false
    }

    private var mReactDelegate: ReactDelegate? = null

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        mReactDelegate?.onActivityResult(requestCode, resultCode, data, true)
    }

    open fun dispatchKeyEvent(event: KeyEvent?) : Boolean {
        // A null event is passed as key code 0.
        return mReactDelegate?.shouldShowDevMenuOrReload(event?.keyCode ?: 0, event) == true
    }

    override fun onBackKeyPressed(): Boolean {
        val handled = mReactDelegate?.onBackPressed()
        // A null delegate falls back to the default back handling; a non-null result is returned
        // as is, even false.
        return handled ?: super.onBackKeyPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Props are taken once when the fragment is created, so values such as the one-time module
        // command are consumed here.
        val props = (handler as? ReactNativeHandler)?.getProps()
        // The delegate is built before any view exists; onCreateView relies on it being non-null
        // to load the app.
        this.mReactDelegate = createReactDelegate(
                activity, reactNativeHost, getReactMainComponentName(), props)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // If this is the first time onCreateView is called, the ReactDelegate will not have it's view yet, and we need to call loadApp to create the ReactRootView
        // However, this fragment may have it's view destroyed when on the back stack and so this function can be called again when the fragment is returned to
        // In this case we do NOT want to create another root view.
        if (mReactDelegate?.reactRootView == null) {
            mReactDelegate?.loadApp()
        }
        return mReactDelegate?.reactRootView
    }

    override fun onDestroy() {
        super.onDestroy()
        // The delegate is told the host is destroyed and then dropped, so later lifecycle calls on
        // this fragment do nothing.
        mReactDelegate?.onHostDestroy()
        mReactDelegate = null
    }

    override fun onPause() {
        super.onPause()
        ReactDelegateUtils.pause(mReactDelegate, activity)
    }

    override fun onResume() {
        super.onResume()
        mReactDelegate?.onHostResume()
    }

    protected open fun createReactDelegate(activity: Activity?, reactNativeHost: ReactNativeHost?, mainComponentName: String, props: Bundle?): ReactDelegate? {
        return if (reactNativePassThroughTouchesEnabled()) {
            // The pass-through delegate is used only when the subclass enables it, and it is
            // switched on right away.
            PassThroughReactDelegate(activity, reactNativeHost, mainComponentName, props).apply { passThroughTouches = true }

        } else {
            ReactDelegate(activity, reactNativeHost, mainComponentName, props)
        }
    }

    @SuppressLint("ValidFragment")
    constructor(navigationHandler: NavigationHandler) : super(navigationHandler)

    constructor() : super()
}
