package com.midedor.shared.domain.usecase.feed

import com.midedor.shared.domain.repository.FeedRepository

/**
 * Use case for liking/unliking a post.
 */
class LikePostUseCase(
    private val feedRepository: FeedRepository
) {
    /**
     * Toggle like state for a post.
     * @param postId The ID of the post
     * @param isLiked Whether the post is currently liked
     */
    suspend operator fun invoke(postId: String, isLiked: Boolean): Result<Unit> {
        // isLiked is the state before the toggle: true sends unlike, false sends like. Passing the
        // new state would repeat the current one.
        return if (isLiked) {
            feedRepository.unlikePost(postId)
        } else {
            feedRepository.likePost(postId)
        }
    }
}
