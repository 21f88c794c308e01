/*
 * Holds the admin post list, loading and error fields, and an optional deletingPostId.
 */
package app.chat

import com.midedor.shared.domain.model.Post

data class AdminPostsUiState(
    val posts: List<Post>,
    val isLoading: Boolean,
    val error: String?,
    val deletingPostId: String?
)
