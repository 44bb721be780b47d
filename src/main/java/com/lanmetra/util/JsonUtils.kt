package com.lanmetra.util

import android.net.Uri
import android.util.Log
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import org.json.JSONArray
import org.json.JSONObject

/** Emptiness checks and value access for parsed JSON and the strings and lists read from it. */
object JsonUtils {
    @JvmStatic
    fun isNotEmpty(text: CharSequence?): Boolean = !text.isNullOrEmpty()

    /** Not empty and not only whitespace. */
    @JvmStatic
    fun hasText(text: CharSequence?): Boolean = !text.isNullOrBlank()

    @JvmStatic
    fun isEmpty(items: Collection<*>?): Boolean = items.isNullOrEmpty()

    @JvmStatic
    fun hasItems(items: Collection<*>?): Boolean = !items.isNullOrEmpty()

    /** Whether a parsed value (object, array, map, list or text) holds anything. */
    @JvmStatic
    fun hasContent(value: Any?): Boolean = when (value) {
        // Text of only spaces counts as empty. Numbers and booleans count as content, even 0 or
        // false.
        null -> false
        is JsonObject -> value.size() > 0
        is JsonArray -> value.size() > 0
        is JSONObject -> value.length() > 0
        is JSONArray -> value.length() > 0
        is Map<*, *> -> value.isNotEmpty()
        is Collection<*> -> value.isNotEmpty()
        is CharSequence -> value.isNotBlank()
        else -> true
    }

    /** The member as a string; null when it is missing or JSON null, and the JSON text when not a primitive. */
    @JvmStatic
    fun getString(json: JsonObject?, key: String): String? {
        // A null object and a missing key both give null.
        val element = json?.get(key) ?: return null
        // Objects and arrays come back as their JSON text, e.g. {"a":1}.
        return when {
            element.isJsonNull -> null
            // Numbers and booleans come back as their text: 5 gives "5", true gives "true".
            element.isJsonPrimitive -> element.asString
            else -> element.toString()
        }
    }

    /** Trimmed text with every run of whitespace, line breaks included, turned into one space. */
    @JvmStatic
    fun cleanText(@Suppress("UNUSED_PARAMETER") tag: String, text: String?): String? =
        text?.trim()?.replace(Regex("\\s+"), " ")

    /** The parsed URI, or null (logged under [tag]) when the text is empty or has no scheme. */
    @JvmStatic
    fun parseUri(tag: String, text: String?): Uri? {
        if (text.isNullOrBlank()) return null
        // Uri.parse does not validate. A relative path such as "page/1" has no scheme and is
        // refused below.
        val uri = Uri.parse(text.trim())
        if (uri.scheme == null) {
            Log.w(tag, "Not an absolute URI: $text")
            return null
        }
        return uri
    }
}
