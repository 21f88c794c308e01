/*
 * Pins a post on the server. If the call throws, the given post is written back at its index to
 * undo a local change. If the post is no longer in the list, nothing changes.
 */
package app.chat

import app.api.PostsApi
import com.midedor.shared.domain.model.Post

internal suspend fun updatePost(repository: PostsApi, postId: String, feedViewModel: FeedViewModel, post: Post) {
    try {
        repository.pinPost(postId)
    } catch (e: Exception) {
        val currentPosts = feedViewModel.getUiState().posts.toMutableList()
        val postIndex = currentPosts.indexOfFirst { item -> item.id == postId }
        // A negative index means the post was removed meanwhile, so nothing is restored.
        if (postIndex >= 0) {
            currentPosts[postIndex] = post
            feedViewModel.updateUiState(feedViewModel.getUiState().copy(posts = currentPosts))
        }
    }
}
