/*
 * Pairs a required message id and sender name with a nullable preview, type and media URL.
 */
package com.midedor.shared.domain.model

data class ReplyInfo(
    val messageId: String,
    val senderName: String,
    val contentPreview: String?,
    val type: String? = null,
    val mediaUrl: String? = null,
)
