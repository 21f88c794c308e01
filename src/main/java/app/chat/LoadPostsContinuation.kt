/*
 * Stores pinned content in pinnedPosts; a failed result leaves the state unchanged and sets no
 * error.
 */
package app.chat

internal suspend fun loadPostsContinuation(viewModel: FeedViewModel) {
    val result = viewModel.getPinnedContentUseCase()
    result.onSuccess { pinned ->
        viewModel.updateUiState(viewModel.uiState.copy(pinnedPosts = pinned))
    }
}
