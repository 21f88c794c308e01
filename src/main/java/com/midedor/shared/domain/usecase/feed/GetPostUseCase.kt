package com.midedor.shared.domain.usecase.feed

import com.midedor.shared.domain.model.Post
import com.midedor.shared.domain.repository.FeedRepository

/**
 * Use case for fetching a single post.
 */
class GetPostUseCase(
    private val feedRepository: FeedRepository
) {
    /**
     * Get a post by ID.
     * @param postId The ID of the post
     */
    suspend operator fun invoke(postId: String): Result<Post> {
        // postId is not validated here; a blank ID reaches the repository.
        return feedRepository.getPost(postId)
    }
}
