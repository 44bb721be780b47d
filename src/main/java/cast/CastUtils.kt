package cast

import android.content.Context
import android.view.Menu
import android.view.MenuItem
import androidx.core.view.MenuItemCompat
import androidx.mediarouter.media.MediaControlIntent
import androidx.mediarouter.media.MediaRouteSelector
import androidx.mediarouter.media.MediaRouter
import com.lanmetra.thechurchapp.TheChurchApp
import com.lanmetra.thechurchapp.media.MediaPlayer
import com.lanmetra.util.cast.TintableMediaRouteActionProvider

/**
 * Media routes through androidx.mediarouter (no Cast SDK): the route button for a menu and
 * whether a remote route is selected; without one, playback is local.
 */
object CastUtils {
    /**
     * A route counts as remote only if it supports remote playback; only such routes appear in the
     * route button.
     */
    private val selector: MediaRouteSelector = MediaRouteSelector.Builder()
        .addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)
        .build()

    @JvmStatic
    fun attachMenu(menu: Menu, context: Context): MenuItem {
        // The route button's content description is also used as the item's title.
        val item = menu.add(Menu.NONE, Menu.NONE, Menu.NONE, androidx.mediarouter.R.string.mr_button_content_description)
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        val provider = TintableMediaRouteActionProvider(context)
        provider.routeSelector = selector
        MenuItemCompat.setActionProvider(item, provider)
        return item
    }

    @JvmStatic
    fun isRemotePlayback(): Boolean {
        val route = MediaRouter.getInstance(TheChurchApp.getAppContext()).selectedRoute
        // The device's own route and Bluetooth routes count as local playback, even when they
        // match the selector.
        return !route.isDefaultOrBluetooth && route.matchesSelector(selector)
    }

    /** The play id of what the selected remote route plays: with no Cast session of its own, the player's current item. */
    @JvmStatic
    fun getPlayId(): String? =
        if (isRemotePlayback()) MediaPlayer.getInstance().currentItem?.playTrackingData?.playId else null
}
