/*
 * Tag post list state: loading flag, summaries, and optional error text.
 */
package com.midedor.app.viewmodel

data class PostsByTagState(
    val isLoading: Boolean = false,
    val posts: List<PostUiSummary> = emptyList(),
    val error: String? = null
)
