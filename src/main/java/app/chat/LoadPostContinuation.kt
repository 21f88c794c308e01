/*
 * Loads one post by id into selectedPost, raising isLoadingPost first and clearing it on both
 * outcomes; a failure stores only the exception message and leaves selectedPost as it was.
 */
package app.chat

internal suspend fun loadPostContinuation(viewModel: FeedViewModel, postId: String) {
    viewModel.updateUiState(viewModel.uiState.copy(isLoadingPost = true))
    val result = viewModel.getPostUseCase(postId)
    result.onSuccess { post ->
        viewModel.updateUiState(viewModel.uiState.copy(selectedPost = post, isLoadingPost = false))
    }
    result.onFailure { e ->
        viewModel.updateUiState(viewModel.uiState.copy(error = e.message, isLoadingPost = false))
    }
}
