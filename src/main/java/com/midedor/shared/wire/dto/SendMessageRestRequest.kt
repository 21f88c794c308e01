/*
 * Holds the body of a send-message request; only clientNonce must be given, and type defaults to
 * "text".
 */
package com.midedor.shared.wire.dto

import kotlinx.serialization.Serializable

/**
 * Decoding fails when clientNonce is missing because it has no default value.
 */
@Serializable
data class SendMessageRestRequest(
    val content: String? = null,
    val type: String = "text",
    val mediaUrl: String? = null,
    val replyToId: String? = null,
    val mediaMetadata: SendMediaMetadataDto? = null,
    val videoFormat: String? = null,
    val clientNonce: String,
    val transcodeId: String? = null
)
