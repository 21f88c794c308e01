package com.midedor.shared.domain.usecase.feed

import com.midedor.shared.domain.model.Post
import com.midedor.shared.domain.repository.FeedRepository

/**
 * Use case for fetching pinned content.
 */
class GetPinnedContentUseCase(
    private val feedRepository: FeedRepository
) {
    /**
     * Get all pinned content items.
     */
    suspend operator fun invoke(): Result<List<Post>> {
        // No cursor or limit: every pinned item comes back in one Result.
        return feedRepository.getPinnedContent()
    }
}
