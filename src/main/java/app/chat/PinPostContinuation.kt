package app.chat

import app.api.PostsApi
import app.auth2.FeedRepository
import com.midedor.shared.domain.model.Post

// Toggles the pin locally first and restores the previous value if the API call fails.
internal suspend fun pinPostContinuation(viewModel: FeedViewModel, repository: PostsApi, post: Post, postId: String) {
    val feedRepository = viewModel.feedRepository as FeedRepository
    feedRepository.setPinned(postId, !post.pinned)
    try {
        repository.pinPost(postId)
    } catch (e: Exception) {
        // Restores post.pinned, the value held before the optimistic toggle.
        feedRepository.setPinned(postId, post.pinned)
    }
}
