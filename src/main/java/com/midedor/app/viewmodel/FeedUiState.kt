/*
 * Immutable snapshot of the feed view covers paged posts and pins, the selected post with its own
 * paged comments, search results, sort order, menu state and cache-read status. Being a data
 * class, it is changed through copy.
 */
package com.midedor.app.viewmodel

import com.midedor.shared.cache.CacheReadState
import com.midedor.shared.domain.model.Comment
import com.midedor.shared.domain.model.Post

/**
 * Defaults give the initial state: empty lists, nothing loading, null cursors with no more pages,
 * newest-first sorting, and cache reading still in progress.
 */
data class FeedUiState(
    val posts: List<Post> = emptyList(),
    val pinnedPosts: List<Post> = emptyList(),
    val isLoading: Boolean = false,
    val isRefreshing: Boolean = false,
    val error: String? = null,
    val nextCursor: String? = null,
    val hasMore: Boolean = false,
    val selectedPost: Post? = null,
    val isLoadingPost: Boolean = false,
    val comments: List<Comment> = emptyList(),
    val isLoadingComments: Boolean = false,
    val commentsCursor: String? = null,
    val hasMoreComments: Boolean = false,
    val searchQuery: String = "",
    val filteredPosts: List<Post> = emptyList(),
    val isSearchActive: Boolean = false,
    val sortOrder: FeedSortOrder = FeedSortOrder.NEWEST,
    val isMenuExpanded: Boolean = false,
    val cacheState: CacheReadState = CacheReadState.LoadingFromCache,
    /** Время последнего обновления ленты. */
    val lastUpdatedAt: Long? = null,
)
