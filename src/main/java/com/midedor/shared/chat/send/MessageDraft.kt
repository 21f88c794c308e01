package com.midedor.shared.chat.send

/**
 * User-facing draft for an outgoing message. [clientNonce] is call-site-
 * allocated and used as the `jobs.dedupe_key` — callers should retry with
 * the same nonce on user retry to avoid duplicate sends.
 */
data class MessageDraft(
    val channelId: String,
    val clientNonce: String,
    val content: String,
    val media: Any? = null,
    val replyTo: String? = null,
)
