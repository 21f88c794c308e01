/*
 * Carries a quoted message's author name and text; its id, type and media URL are optional and
 * null by default.
 */
package com.midedor.app.ui.chat

data class ReplyQuote(
    val messageId: String? = null,
    val authorName: String,
    val text: String,
    val type: String? = null,
    val mediaUrl: String? = null
)
