package app.chat

import com.midedor.shared.domain.model.Comment
import com.midedor.shared.domain.model.Post

/**
 * UI state of the post feed, including the selected post and its comments.
 */
data class FeedUiState(
    val posts: List<Post> = emptyList(),
    val pinnedPosts: List<Post> = emptyList(),
    val isLoading: Boolean = false,
    val isRefreshing: Boolean = false,
    val error: String? = null,
    val nextCursor: String? = null,
    val hasMore: Boolean = true,
    val selectedPost: Post? = null,
    val isLoadingPost: Boolean = false,
    val comments: List<Comment> = emptyList(),
    val isLoadingComments: Boolean = false,
    val commentsCursor: String? = null,
    val hasMoreComments: Boolean = true,
    val searchQuery: String = "",
    val filteredPosts: List<Post> = emptyList(),
    val isSearchActive: Boolean = false,
    val sortOrder: SortOrder = SortOrder.LATEST,
    val isMenuExpanded: Boolean = false,
    val cacheState: CacheState = CacheState.NONE,
    val lastUpdatedAt: Long? = null,
)
