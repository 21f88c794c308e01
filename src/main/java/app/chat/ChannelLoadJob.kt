/*
 * Loads one channel's comments into the shared feed UI state. It raises isLoadingComments before
 * the request and clears it on both outcomes, so the flag never stays set.
 */
package app.chat

class ChannelLoadJob(
    private val viewModel: FeedViewModel,
    private val channelId: String
) {
    suspend fun run() {
        val current = viewModel.getUiState()
        viewModel.updateUiState(current.copy(isLoadingComments = true))
        // Each callback re-reads the state instead of reusing current, so changes made while the
        // request ran survive. A failure keeps the old comments and cursor.
        viewModel.getCommentsUseCase.invoke(channelId).fold(
            onSuccess = { response ->
                viewModel.updateUiState(
                    viewModel.getUiState().copy(
                        comments = response.items,
                        commentsCursor = response.nextCursor,
                        hasMoreComments = response.hasMore,
                        isLoadingComments = false
                    )
                )
            },
            onFailure = {
                viewModel.updateUiState(viewModel.getUiState().copy(isLoadingComments = false))
            }
        )
    }
}
