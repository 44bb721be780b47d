/*
 * Describes a navigation target for a React Native page built from a JSON tree of blocks, with a
 * presentation style, a title and a light or dark theme. The presentation style picks the host
 * activity: the modal activity for MODAL, the full-screen one otherwise. getProps passes the
 * handler's own JSON together with the style, theme and top bar style as strings. The parcel
 * methods save these fields in a fixed order after the superclass's fields. After an auth refresh,
 * the handler may reload the page or refresh the favorited apps.
 */
package com.lanmetra.thechurchapp.handlers.blockPage

import android.os.Bundle
import android.os.Parcel
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.lanmetra.thechurchapp.FullscreenFragmentActivity
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment
import com.lanmetra.thechurchapp.handlers.common.HandlerType
import com.lanmetra.thechurchapp.handlers.common.PresentationStyle
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandler
import com.lanmetra.thechurchapp.handlers.favorites.FavoritesCategory
import com.lanmetra.thechurchapp.handlers.favorites.FavoritesHandlerRegistry
import com.lanmetra.util.ApplicationInstance

class BlockPageHandler : ReactNativeHandler() {

    /**
     * Cached fragment returned by getFragment. resetFragment clears it.
     */
    private var fragment: HandlerFragment? = null

    @Expose
    var blocks: JsonElement? = null

    /**
     * This field has no initializer and is non-null, so init sets it to DEFAULT. JSON can then
     * override that value.
     */
    @Expose
    var presentationStyle: com.lanmetra.thechurchapp.handlers.common.PresentationStyle

    @Expose
    @SerializedName("title")
    var blockPageTitle: String? = null

    @Expose
    var theme: String? = null

    init {
        type = HandlerType.BlockPage
        handlerName = JSON_VALUE
        presentationStyle = PresentationStyle.DEFAULT
    }

    override fun getTargetActivityClass(): Class<*> {
        // Identity comparison works here because enum constants are singletons.
        return if (presentationStyle === PresentationStyle.MODAL) ModalBlockPageActivity::class.java
        else FullscreenFragmentActivity::class.java
    }

    override fun getFragment(): com.lanmetra.thechurchapp.handlers.common.HandlerFragment? {
        if (fragment == null) {
            fragment = BlockPageFragment(this)
        }
        return fragment
    }

    override fun resetFragment() {
        fragment = null
    }

    override fun getProps(): Bundle {
        val propsBundle = super.getProps()
        // The whole handler, blocks included, is sent as one JSON string under "data".
        propsBundle.putString("data", toJson())
        // toJsonTree of an enum yields a JSON string primitive, so asString returns the name Gson
        // uses for the constant.
        propsBundle.putString("presentationStyle", GsonBuilder().create().toJsonTree(presentationStyle).asString)
        propsBundle.putString("theme", theme)
        propsBundle.putString("topBarStyle", GsonBuilder().create().toJsonTree(topBarStyle).asString)
        return propsBundle
    }

    override fun onAuthRefreshSucceeded(succeeded: Boolean) {
        // Reloads only when a refresh was tried and failed and no login was attempted. dataState
        // is reset to NOT_LOADED first so that loadData starts from an unloaded state.
        if (!succeeded && this.hasAttemptedAuthRefresh && !this.hasAttemptedAuthLogin) {
            // auth refresh was attempted but failed, try to reload the page
            dataState = DataState.NOT_LOADED
            loadData()
        }
        if (succeeded && ApplicationInstance.getRootInstance().isFavoritesEnabled) {
            // Refresh the favorited apps
            val appFavoritesHandler = FavoritesHandlerRegistry.getInstance().getHandler(FavoritesCategory.APPS)
            // The !! throws if the registry has no handler for APPS.
            appFavoritesHandler!!.refresh()
        }
    }

    /********** PARCELABLE IMPLEMENTATION **********/

    override fun readFromParcel(parcel: Parcel) {
        super.readFromParcel(parcel)
        // The !! throws on a null string, and valueOf throws on an unknown name. writeToParcel
        // always writes a constant name, falling back to DEFAULT.
        presentationStyle = PresentationStyle.valueOf(parcel.readString()!!)
        theme = parcel.readString()
        blockPageTitle = parcel.readString()
        // Bad block JSON is ignored and blocks keeps its previous value. The string has already
        // been read, so later reads are not shifted.
        try {
            blocks = GsonBuilder().create().fromJson(parcel.readString(), JsonElement::class.java)
        } catch (e: Exception) {}
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        // Writes the constant's name so that valueOf in readFromParcel can restore it.
        dest.writeString(presentationStyle?.name ?: PresentationStyle.DEFAULT.name)
        dest.writeString(theme)
        dest.writeString(blockPageTitle)
        try {
            // Written last, matching the order in readFromParcel.
            dest.writeString(GsonBuilder().create().toJson(blocks))
        } catch (e: Exception) {}
    }

    companion object {

        /**
         * The JSON key for this type of handler
         */
        const val JSON_VALUE = "blockPage"
    }

}
