/*
 * Adds a comment to a post through the feed view model's use case and, only on success, updates
 * the feed UI state and the stored comment count. The count is read before any state is changed.
 * When the local-cache flag is on, the new count is written to the cached_posts table and query
 * listeners are notified. Otherwise the count is raised in the in-memory posts list.
 */
package app.chat

import app.auth2.FeedRepository

internal class AddCommentAction(
    private val viewModel: FeedViewModel,
    private val postId: String,
    private val commentText: String,
) {
    suspend fun run() {
        val result = viewModel.addCommentUseCase.execute(
            postId = postId,
            text = commentText,
        )
        if (result.isFailure) return
        val comment = result.getOrThrow()
        val isLocalCache = viewModel.flags.isEnabled()
        val currentSelected = viewModel.getUiState().selectedPost
        // Prefers the selected post's count when it is this post, then the feed list, then 0; e.g.
        // a selected count of 4 gives newCount 5.
        val currentCount = currentSelected?.takeIf { it.id == postId }?.commentsCount
            ?: viewModel.getUiState().posts.find { it.id == postId }?.commentsCount
            ?: 0
        val newCount = currentCount + 1
        // The selected post's count is raised only when its id matches postId; with no post
        // selected the comment is still appended.
        viewModel.updateUiState(
            viewModel.getUiState().run {
                // The new comment is added to the loaded comments unless a different post is
                // selected.
                copy(
                    comments = if (selectedPost?.id != null && selectedPost?.id != postId) comments else comments + comment,
                    selectedPost = selectedPost?.let { sp ->
                        if (sp.id == postId) sp.copy(commentsCount = sp.commentsCount + 1) else sp
                    },
                )
            },
        )
        // The flag is read before the UI update, so both branches follow one decision even if the
        // flag changes meanwhile.
        if (isLocalCache) {
            val queries = (viewModel.feedRepository as FeedRepository).database.queries
            // Stores the precomputed newCount rather than incrementing in SQL, so the row gets the
            // count seen in UI state plus one.
            queries.driver.execute(
                identifier = -1649765326,
                sql = "UPDATE cached_posts SET comments_count = ? WHERE id = ?",
                parameters = 2,
                binders = PostTimestampBinder(1, newCount, postId),
            )
            queries.notifyQueries(-1649765326, TableListenerEmitter(28))
        } else {
            // The feed list is only bumped in memory when the cache path is off.
            viewModel.updateUiState(
                viewModel.getUiState().run {
                    copy(
                        posts = posts.map { p ->
                            if (p.id == postId) p.copy(commentsCount = p.commentsCount + 1) else p
                        },
                    )
                },
            )
        }
    }
}
