/*
 * Parses a JSON string into a holder for an optional session id and guest token, read from the
 * keys "sessionid" and "guest_token". Gson is set to read only @Expose fields, and keys missing
 * from the JSON leave their field null.
 */
package com.lanmetra.thechurchapp.dataObjects

import com.google.gson.GsonBuilder
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class SessionConstants {
    @SerializedName("sessionid")
    @Expose var sessionId: String? = null
    @SerializedName("guest_token")
    @Expose var guestToken: String? = null

    companion object {
        @JvmStatic
        fun fromJson(json: String): SessionConstants {
            val gson = GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()
            return gson.fromJson(json, SessionConstants::class.java)
        }
    }
}
