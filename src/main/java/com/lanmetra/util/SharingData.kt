package com.lanmetra.util

import android.content.Intent
import com.google.gson.annotations.Expose

/** What an item offers to share: a subject, text and a link. */
class SharingData {
    @Expose
    @JvmField
    var title: String? = null

    @Expose
    @JvmField
    var text: String? = null

    @Expose
    @JvmField
    var url: String? = null

    /**
     * A title alone is not enough to share.
     */
    fun hasShareContent(): Boolean = !text.isNullOrBlank() || !url.isNullOrBlank()

    /** A plain-text ACTION_SEND with the title as subject and the text and link as the body. */
    fun createIntent(): Intent {
        // Text and link go on separate lines. Blank parts are left out, so a link alone is the
        // whole body.
        val body = listOf(text, url).filterNot { it.isNullOrBlank() }.joinToString("\n")
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, body)
        if (!title.isNullOrBlank()) intent.putExtra(Intent.EXTRA_SUBJECT, title)
        return intent
    }
}
