/*
 * Toggles a like on a post through the feed view model's use case and stops if that call fails. On
 * success it flips the like and adjusts the count of the selected post when it is this post. It
 * then either writes the given liked flag and count to the cached_posts table and notifies
 * listeners, or, when not persisting, flips the post in the in-memory feed list.
 */
package app.chat

import app.auth2.FeedRepository
import com.midedor.shared.domain.model.Post

internal class ToggleLikeAction(
    private val viewModel: FeedViewModel,
    private val postId: String,
    private val post: Post,
    private val persist: Boolean,
    private val liked: Boolean,
    private val likesCount: Int,
) {
    suspend fun run() {
        // Taken from the post passed in, not from current UI state, so the use case sees the state
        // the caller had.
        val currentlyLiked = post.isLiked
        val result = viewModel.likePostUseCase.execute(postId = postId, currentlyLiked = currentlyLiked)
        if (result.isFailure) return
        // Flips against the selected post's own state; e.g. liked with 10 likes becomes unliked
        // with 9, and unliked with 10 becomes liked with 11.
        viewModel.updateUiState(
            viewModel.getUiState().run {
                copy(
                    selectedPost = selectedPost?.let { selectedPost ->
                        if (selectedPost.id == postId) {
                            selectedPost.copy(
                                likesCount = if (selectedPost.isLiked) selectedPost.likesCount - 1 else selectedPost.likesCount + 1,
                                isLiked = !selectedPost.isLiked,
                            )
                        } else {
                            selectedPost
                        }
                    },
                )
            },
        )
        // Writes the liked and likesCount arguments as given rather than values derived from UI
        // state; liked is stored as 1 or 0.
        if (persist) {
            val queries = (viewModel.feedRepository as FeedRepository).database.queries
            queries.driver.execute(
                identifier = -790338716,
                sql = "UPDATE cached_posts SET is_liked = ?, likes_count = ? WHERE id = ?",
                parameters = 3,
                binders = StringLongsBinder(
                    if (liked) 1L else 0L,
                    likesCount.toLong(),
                    postId,
                ),
            )
            // Notifies listeners of the queries tied to this identifier that the table changed.
            queries.notifyQueries(-790338716, TableListenerEmitter(9))
        } else {
            // Only this branch changes the posts list, flipping each entry whose id matches by the
            // same rule as the selected post.
            viewModel.updateUiState(
                viewModel.getUiState().run {
                    copy(
                        posts = posts.map { p ->
                            if (p.id == postId) {
                                p.copy(
                                    likesCount = if (p.isLiked) p.likesCount - 1 else p.likesCount + 1,
                                    isLiked = !p.isLiked,
                                )
                            } else {
                                p
                            }
                        },
                    )
                },
            )
        }
    }
}
