/*
 * Shared keys and identifiers: storage and header keys, the action bar title view id, and
 * authentication keys and source labels.
 */
package com.lanmetra.thechurchapp.dataObjects

import com.lanmetra.thechurchapp.valleyfamilychurch.R

/**
 * Centralized place for constants and other reusable things.
 */
object Constants {
    /**
     * Several values match HTTP header names (Etag, Cache-Control, Content-Type, Authorization,
     * WWW-Authenticate) and are sent or read under those names.
     */
    const val KEY_ETAG = "Etag"
    const val KEY_GUEST_TOKEN = "guest_token"
    const val KEY_LAST_ACCESSED_AT = "last_accessed_at"
    const val KEY_RESOURCE_ID = "resource_id"
    const val KEY_SESSIONID = "sessionid"
    const val KEY_AUTHPROVIDERID = "authproviderid"
    const val KEY_CACHE_CONTROL = "Cache-Control"
    const val KEY_CONTENT_TYPE = "Content-Type"
    const val KEY_AUTHORIZATION = "Authorization"
    const val KEY_SAVED_CHAT_BADGE_NUMBER = "savedChatBadgeNumber"
    const val KEY_SELECTEDINDEX = "selected_index"
    /**
     * BottomTabController passes this id to the navigation handler to decide whether the title is
     * clickable.
     */
    const val ACTIONBAR_TITLE_ID = R.id.actionbar_title

    const val AUTH_KEY_WWWAUTH = "WWW-Authenticate"
    const val AUTH_KEY_PROVIDERID = "sap_auth_provider_id"
    const val AUTH_KEY_LOGINIDS = "sap_login_provider_ids"
    const val AUTH_FROM_TOKEN_EXCHANGE = "token_exchange"
    const val AUTH_FROM_BROWSER_LOGIN = "browser_login"
}
