package com.midedor.shared.domain.usecase.feed

import com.midedor.shared.domain.model.Comment
import com.midedor.shared.domain.model.PaginatedResponse
import com.midedor.shared.domain.repository.FeedRepository

/**
 * Use case for fetching comments on a post.
 */
class GetCommentsUseCase(
    private val feedRepository: FeedRepository
) {
    /**
     * Get comments for a post with pagination.
     * @param postId The ID of the post
     * @param cursor Optional cursor for pagination
     */
    suspend operator fun invoke(
        postId: String,
        cursor: String? = null
    ): Result<PaginatedResponse<Comment>> {
        // The cursor passes through unchanged; errors come back only in the repository's Result.
        return feedRepository.getComments(postId, cursor)
    }
}
