/*
 * Deletes a post through the admin API and keeps postsState in step. It marks the post as deleting
 * first. On success it drops the post from the list, and on failure it stores the error message.
 * Both paths clear deletingPostId.
 */
package app.chat

import com.midedor.shared.domain.model.Post

internal suspend fun deletePost(viewModel: AdminUsersViewModel, postId: String) {
    // A stale error is cleared and deletingPostId is set before the call, so the UI can show
    // progress for this post only.
    viewModel.postsState.value = viewModel.postsState.value.copy(error = null, deletingPostId = postId)
    try {
        viewModel.adminApi.deletePost(postId)
        // State is read again after the call, so changes made while it ran are kept.
        val currentState = viewModel.postsState.value
        val posts = currentState.posts
        val updatedPosts = ArrayList<Post>()
        for (element in posts) {
            val post = element
            // The double negation skips posts whose id equals postId, so every copy of that id is
            // dropped.
            if (!(post.id != postId)) continue
            updatedPosts.add(post)
        }
        viewModel.postsState.value = currentState.copy(posts = updatedPosts, deletingPostId = null)
    } catch (error: Exception) {
        viewModel.postsState.value = viewModel.postsState.value.copy(error = error.message, deletingPostId = null)
    }
}
