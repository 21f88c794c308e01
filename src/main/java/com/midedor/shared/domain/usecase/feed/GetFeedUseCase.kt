package com.midedor.shared.domain.usecase.feed

import com.midedor.shared.domain.model.PaginatedResponse
import com.midedor.shared.domain.model.Post
import com.midedor.shared.domain.repository.FeedRepository

/**
 * Use case for fetching the content feed.
 */
class GetFeedUseCase(
    private val feedRepository: FeedRepository
) {
    /**
     * Get paginated feed.
     * @param cursor Optional cursor for pagination
     * @param limit Maximum number of items to fetch
     */
    suspend operator fun invoke(
        cursor: String? = null,
        limit: Int = 20
    ): Result<PaginatedResponse<Post>> {
        // The limit is not range-checked here, so zero or negative values reach the repository as
        // given.
        return feedRepository.getFeed(cursor, limit)
    }
}
