/*
 * Holds posts screen state: the post list, a loading flag, error text and an optional post id.
 */
package com.midedor.app.viewmodel

import com.midedor.shared.domain.model.Post

data class AdminPostsUiState(
    val posts: List<Post> = emptyList(),
    val isLoading: Boolean = false,
    val error: String? = null,
    val deletingPostId: String? = null,
)
