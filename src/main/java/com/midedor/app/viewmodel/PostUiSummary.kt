/*
 * Short post summary for lists: id, optional title, and body preview.
 */
package com.midedor.app.viewmodel

data class PostUiSummary(
    val id: String,
    val title: String?,
    val bodyPreview: String
)
