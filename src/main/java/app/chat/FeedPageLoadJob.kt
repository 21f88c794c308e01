/*
 * Fetches the feed page after cursor and merges it into the feed UI state. A failed request is
 * ignored and leaves the state unchanged.
 */
package app.chat

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

class FeedPageLoadJob(
    private val viewModel: FeedViewModel,
    private val cursor: String,
    private val cacheOn: Boolean
) {
    suspend fun run() {
        val result = viewModel.getFeedUseCase.invoke(cursor)
        result.onSuccess { response ->
            if (cacheOn) {
                viewModel.delayMs += 50L
                viewModel.pollJob?.cancel()
                viewModel.pollJob = viewModel.viewModelScope.launch {
                    viewModel.runPostsPoll()
                }
                val current = viewModel.getUiState()
                viewModel.updateUiState(current.copy(
                    nextCursor = response.nextCursor,
                    hasMore = response.hasMore
                ))
            } else {
                // Otherwise the new items go after the posts already shown.
                val current = viewModel.getUiState()
                viewModel.updateUiState(current.copy(
                    posts = current.posts + response.items,
                    nextCursor = response.nextCursor,
                    hasMore = response.hasMore
                ))
            }
        }
    }
}
