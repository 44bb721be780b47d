package com.lanmetra.util

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import android.util.Log
import android.util.TypedValue
import android.view.Menu
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import com.lanmetra.thechurchapp.TheChurchApp
import com.lanmetra.thechurchapp.dataObjects.Constants
import com.lanmetra.thechurchapp.handlers.chat.ChatHandler
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler
import com.lanmetra.thechurchapp.media.MediaPlayer
import com.lanmetra.thechurchapp.valleyfamilychurch.R
import com.lanmetra.widgets.DrawableIconWithBadge

/** Activity-level helpers shared by the app's screens. */
object ActivityUtils {
    private const val TAG = "TheChurchApp"

    /** The app instance an activity was started for (its "appKey" extra), or null. */
    @JvmStatic
    fun getInstanceForActivity(activity: Activity): ApplicationInstance? {
        // A missing intent or extra returns null without creating an instance. Otherwise the
        // instance is created on first request.
        val appKey = activity.intent?.getStringExtra("appKey") ?: return null
        return ApplicationInstance.getInstance(appKey)
    }

    @JvmStatic
    fun getUserInstallId(): String? = AppInfo.getInstallId()

    @JvmStatic
    fun logInfo(message: String) {
        Log.i(TAG, message)
    }

    /** Hardware volume keys control the media volume while the activity is in front. */
    @JvmStatic
    fun configure(activity: Activity) {
        activity.volumeControlStream = AudioManager.STREAM_MUSIC
    }

    /** A unitless ratio resource: a float item or a fraction such as "90%". */
    @JvmStatic
    fun getDimensionRatio(ratioRes: Int): Float {
        val value = TypedValue()
        // Resource references are followed to the final value.
        TheChurchApp.getAppContext().resources.getValue(ratioRes, value, true)
        // A fraction is scaled by 1, so "90%" gives 0.9. A float item is returned as it is.
        return if (value.type == TypedValue.TYPE_FRACTION) value.getFraction(1f, 1f) else value.float
    }

    @JvmStatic
    fun showError(activity: Activity?, message: String?) {
        // No toast is shown for a finishing activity or a null message.
        if (activity == null || activity.isFinishing || message == null) return
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
    }

    @JvmStatic
    fun setMarginStart(params: ViewGroup.MarginLayoutParams, margin: Int) {
        params.marginStart = margin
    }

    @JvmStatic
    fun setMarginEnd(params: ViewGroup.MarginLayoutParams, margin: Int) {
        params.marginEnd = margin
    }

    /**
     * Adds the top-level items once (main_options) and shows chat, with its unread badge, when an
     * app has a chat, and now playing while the player has an item.
     */
    @JvmStatic
    fun prepareOptionsMenu(menu: Menu, activity: Activity) {
        // The chat item marks the menu as already inflated, so repeated calls do not add the items
        // twice.
        if (menu.findItem(R.id.menuitem_chat) == null) {
            activity.menuInflater.inflate(R.menu.main_options, menu)
        }
        val chatItem = menu.findItem(R.id.menuitem_chat)
        chatItem.isVisible = ApplicationInstance.getChatProviderInstance()?.chatUrl != null
        if (chatItem.isVisible) {
            // The icon is wrapped only once and later calls reuse the wrapper. Colours are set
            // only when a topBar palette exists.
            val icon = chatItem.icon as? DrawableIconWithBadge ?: DrawableIconWithBadge(chatItem.icon!!).also {
                val palette = ApplicationInstance.getInstanceForTheming()?.displayOptions?.getPalette("topBar") ?: return@also
                it.setAccentColor(palette.primaryAccentColor)
                it.setPrimaryColor(palette.primaryColor)
            }
            // The badge count comes from the saved preference, which is 0 until a count is saved.
            icon.count = TheChurchApp.getPreferences().getInt(Constants.KEY_SAVED_CHAT_BADGE_NUMBER, 0)
            chatItem.icon = icon
        }
        menu.findItem(R.id.nowPlayingButton).isVisible = MediaPlayer.getInstance().hasActiveItem()
    }

    /** Closes the soft keyboard before the home action leaves the screen or closes the menu. */
    @JvmStatic
    fun onHomePressed(activity: Activity) {
        // With no focused view there is no keyboard to close.
        val focus = activity.currentFocus ?: return
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(focus.windowToken, 0)
    }

    @JvmStatic
    fun openChat() {
        NavigationHandler.navigate(ChatHandler.JSON_VALUE, null as String?, TheChurchApp.getCurrentActivity())
    }

    /** Keeps the chat badge number and redraws the current activity's menu, where the badge shows. */
    @JvmStatic
    fun setChatUnreadCount(count: Int) {
        // apply updates the in-memory preferences at once, so the menu redrawn next reads the new
        // count.
        TheChurchApp.getPreferences().edit().putInt(Constants.KEY_SAVED_CHAT_BADGE_NUMBER, count).apply()
        TheChurchApp.getCurrentActivity()?.invalidateOptionsMenu()
    }
}
