package com.midedor.shared.domain.repository

import com.midedor.shared.domain.model.Comment
import com.midedor.shared.domain.model.PaginatedResponse
import com.midedor.shared.domain.model.Post
import kotlinx.coroutines.flow.Flow

interface FeedRepository {
    /**
     * [tag] — optionaler Filter.
     * Default `null` = ungefilterter Feed.
     */
    suspend fun getFeed(cursor: String? = null, limit: Int = 20, tag: String? = null): Result<PaginatedResponse<Post>>
    suspend fun getPinnedContent(): Result<List<Post>>
    suspend fun getPost(postId: String): Result<Post>
    suspend fun likePost(postId: String): Result<Unit>
    suspend fun unlikePost(postId: String): Result<Unit>
    suspend fun getComments(postId: String, cursor: String? = null): Result<PaginatedResponse<Comment>>
    suspend fun deleteComment(commentId: String): Result<Unit>
    /**
     * This returns the created Comment, whereas the other feed mutations return Unit.
     */
    suspend fun addComment(postId: String, text: String): Result<Comment>

    /**
     * This limit is a Long and defaults to 50, while getFeed's limit is an Int defaulting to 20.
     */
    fun observeCachedPosts(limit: Long = 50L): Flow<List<Post>>
    /**
     * The caller supplies both the liked flag and the count, so the two must agree.
     */
    suspend fun updateCachedPostLiked(postId: String, isLiked: Boolean, likesCount: Int)
    suspend fun updateCachedPostPinned(postId: String, pinned: Boolean)
    suspend fun updateCachedPostCommentsCount(postId: String, commentsCount: Int)

    /** Drops a post the server has deleted from the offline cache, so the feed does not show it again. */
    suspend fun deleteCachedPost(postId: String)
}
