package com.midedor.shared.wire.dto

import kotlinx.serialization.Serializable

/**
 * Link preview attached to a message's media metadata; only url is required.
 */
@Serializable
data class LinkPreviewDto(
    val url: String,
    val title: String? = null,
    val description: String? = null,
    val image: String? = null,
    val siteName: String? = null,
    val domain: String? = null,
)
