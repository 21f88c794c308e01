/*
 * Loads the first page of channels for the chat list. It sets the loading state and, on a forced
 * refresh, marks the cache as revalidating. A successful load publishes the channels and then
 * either finishes revalidation or hands off to page syncing. A failed load either goes to the
 * revalidate-failure handler or shows an error. refreshJob is cleared in every case.
 */
package app.chat

import android.os.SystemClock

internal suspend fun refreshFeed(viewModel: ChatListViewModel, force: Boolean) {
    try {
        // cacheState becomes Revalidating only when force is set; otherwise the current value is
        // kept.
        viewModel.setState(viewModel.getState().copy(
            isLoading = true,
            error = null,
            cacheState = if (force) CacheState.Revalidating else viewModel.getState().cacheState
        ))
        val result = viewModel.getChannelsUseCase.invoke(8, null)
        val getOrNullResult = result.getOrNull()
        when (getOrNullResult) {
            null -> {
                val exception = result.exceptionOrNull()
                when (exception) {
                    // If the result carries neither a value nor an exception, nothing is written
                    // and isLoading stays true.
                    null -> { }
                    else -> {
                        val throwable = exception
                        // On a forced refresh, if handleRevalidateFailure returns true the error
                        // is not shown and only loading is cleared.
                        if (force && viewModel.handleRevalidateFailure(throwable)) {
                            viewModel.setState(viewModel.getState().copy(isLoading = false))
                        } else {
                            viewModel.setState(viewModel.getState().copy(isLoading = false, error = AdminPanel.errorMessage(throwable)))
                        }
                    }
                }
            }
            else -> {
                val nonNullData = getOrNullResult
                val channels = nonNullData.items
                viewModel.setState(
                    viewModel.getState().copy(
                        channels = channels,
                        isLoading = false
                    )
                )
                viewModel.logRenderCounts("partial")
                // A cold start is reported only when the first page has at least one channel.
                if (channels.isNotEmpty()) {
                    ColdStartReporter.reportColdStart(SystemClock.uptimeMillis())
                }
                val nextCursor = nonNullData.nextCursor
                // If there are no more pages or no cursor, loading is done, and onRevalidateOk
                // runs only for forced refreshes. Otherwise the first page is cached, and
                // syncChannelPages continues from the cursor with the same force flag.
                if (!nonNullData.hasMore || nextCursor == null) {
                    if (force) {
                        viewModel.onRevalidateOk(channels)
                    }
                } else {
                    viewModel.cacheChannels(channels)
                    viewModel.syncChannelPages(nextCursor, channels, force)
                }
            }
        }
    } finally {
        // This runs on success, failure and cancellation alike, so a new refresh is never blocked
        // by a stale job.
        viewModel.refreshJob = null
    }
}
