/*
 * Domain-model link preview with the same fields as LinkPreviewDto; only url is required.
 */
package com.midedor.shared.domain.model

data class LinkPreview(
    val url: String,
    val title: String? = null,
    val description: String? = null,
    val image: String? = null,
    val siteName: String? = null,
    val domain: String? = null,
)
