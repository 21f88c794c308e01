package com.midedor.shared.wire.dto

import kotlinx.serialization.Serializable

/**
 * Request body for adding a comment.
 */
@Serializable data class AddCommentRequest(
    val text: String,
)
