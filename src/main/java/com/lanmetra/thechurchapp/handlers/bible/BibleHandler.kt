/*
 * Describes a navigation target that opens the React Native Bible screen in a full-screen fragment
 * activity, with an optional reading plan read from JSON. The four @Expose reading plan fields map
 * from snake_case keys. They are passed to the component as props and written to and read from a
 * Parcel in one fixed order. The fragment is created on first request and reused until
 * resetFragment clears it. Before navigating, a missing auth provider id is taken from the current
 * app's auth manager.
 */
package com.lanmetra.thechurchapp.handlers.bible

import android.content.Context
import android.os.Bundle
import android.os.Parcel
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.lanmetra.thechurchapp.FullscreenFragmentActivity
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment
import com.lanmetra.thechurchapp.handlers.common.HandlerType
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandler
import com.lanmetra.thechurchapp.handlers.common.TopBarStyle
import com.lanmetra.util.ApplicationInstance

/**
 * Loads and displays Bible content
 */
class BibleHandler : ReactNativeHandler() {

    /**
     * Cached fragment that getFragment returns. It is null until first requested or after
     * resetFragment.
     */
    private var fragment: HandlerFragment? = null

    @Expose
    @SerializedName("reading_plan_id")
    private var readingPlanId: String? = null
    @Expose
    @SerializedName("reading_plan_url")
    private var readingPlanUrl: String? = null
    @Expose
    @SerializedName("reading_plan_start_date")
    private var readingPlanStartDate: String? = null
    @Expose
    @SerializedName("reading_plan_title")
    private var readingPlanTitle: String? = null

    init {
        type = HandlerType.Bible
        handlerName = JSON_VALUE
        topBarStyle = TopBarStyle.TRANSPARENT
    }

    override fun getTargetActivityClass(): Class<*> {
        return FullscreenFragmentActivity::class.java
    }

    override fun getFragment(): com.lanmetra.thechurchapp.handlers.common.HandlerFragment? {
        if (fragment == null) {
            fragment = BibleFragment(this)
        }
        return fragment
    }

    override fun resetFragment() {
        fragment = null
    }

    override fun getProps(): Bundle {
        val propsBundle = super.getProps()

        // Bundle.putString accepts null, so reading plan fields that were never set reach the
        // component as null values.
        propsBundle.putString("readingPlanId", readingPlanId)
        propsBundle.putString("readingPlanUrl", readingPlanUrl)
        propsBundle.putString("readingPlanStartDate", readingPlanStartDate)
        propsBundle.putString("readingPlanTitle", readingPlanTitle)

        return propsBundle
    }

    override fun isContentDomainAuthorized(): Boolean {
        return true
    }

    override fun navigate(context: Context, requestCode: Int, transitionFlags: Int) {
        // An id that is already set is kept. If the auth manager has no provider, the id stays
        // null and navigation still goes ahead.
        if (authProviderId == null) {
            val authProvider = ApplicationInstance.getCurrentInstance().authManager.provider
            authProviderId = authProvider?.id
        }

        super.navigate(context, requestCode, transitionFlags)
    }

    /********** PARCELABLE IMPLEMENTATION **********/

    override fun readFromParcel(parcel: Parcel) {
        // Reads must follow writeToParcel's order exactly, after the superclass fields, or each
        // value lands in the wrong field.
        super.readFromParcel(parcel)
        readingPlanId = parcel.readString()
        readingPlanUrl = parcel.readString()
        readingPlanStartDate = parcel.readString()
        readingPlanTitle = parcel.readString()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeString(readingPlanId)
        dest.writeString(readingPlanUrl)
        dest.writeString(readingPlanStartDate)
        dest.writeString(readingPlanTitle)
    }

    companion object {

        /**
         * The JSON key for this type of handler
         */
        const val JSON_VALUE = "bible"
    }

}
