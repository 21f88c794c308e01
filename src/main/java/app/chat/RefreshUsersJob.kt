/*
 * Reloads every channel page into ChatListViewModel state and sets isRefreshing for the duration.
 * A manual refresh also marks cacheState Revalidating and writes the result to the cache.
 * lastEventId becomes the current epoch milliseconds on success and 0 on failure.
 */
package app.chat

import app.cache.CacheState
import app.errors.toErrorMessage
import kotlinx.datetime.Clock

class RefreshUsersJob(
    private val viewModel: ChatListViewModel,
    private val isManualRefresh: Boolean,
) {
    suspend operator fun invoke() {
        // Captured before the first write so a non-manual refresh keeps the existing cacheState.
        val state = viewModel.getState()
        viewModel.setState(
            state.copy(
                isRefreshing = true,
                error = null,
                cacheState = if (isManualRefresh) CacheState.Revalidating else state.cacheState,
            )
        )

        viewModel.fetchAllChannelPages()
            .onSuccess { channels ->
                viewModel.lastEventId = Clock.System.now().toEpochMilliseconds()

                // Reads the state again instead of reusing state, so fields changed while pages
                // were fetched are kept.
                viewModel.setState(
                    viewModel.getState().copy(
                        channels = channels,
                        isRefreshing = false,
                    )
                )

                if (isManualRefresh) {
                    // Only manual refreshes write the cache; automatic ones update the state
                    // alone.
                    viewModel.cacheChannels(channels)
                }
            }
            .onFailure { throwable ->
                viewModel.lastEventId = 0L

                // When handleRevalidateFailure returns true for a manual refresh, only
                // isRefreshing is cleared and error keeps its current value.
                if (isManualRefresh && viewModel.handleRevalidateFailure(throwable)) {
                    viewModel.setState(viewModel.getState().copy(isRefreshing = false))
                } else {
                    viewModel.setState(
                        viewModel.getState().copy(
                            isRefreshing = false,
                            error = throwable.toErrorMessage(),
                        )
                    )
                }
            }
    }
}
