package com.midedor.shared.domain.usecase.feed

import com.midedor.shared.domain.model.Comment
import com.midedor.shared.domain.repository.FeedRepository

/**
 * Use case for adding a comment to a post.
 */
class AddCommentUseCase(
    private val feedRepository: FeedRepository
) {
    /**
     * Add a comment to a post.
     * @param postId The ID of the post
     * @param text The comment text
     */
    suspend operator fun invoke(postId: String, text: String): Result<Comment> {
        // Whitespace-only text is rejected before the repository is called; postId is not checked
        // here.
        if (text.isBlank()) {
            return Result.failure(IllegalArgumentException("Comment text cannot be empty"))
        }
        // Only the trimmed text is sent, so surrounding spaces are never stored.
        return feedRepository.addComment(postId, text.trim())
    }
}
