/*
 * Refreshes the feed from its first page. It first shows a one-item lite page when the screen is
 * empty, then loads the full page. Access denial goes through feedAccessBus instead of showing an
 * error. Apart from that, whether the cache was stale at the start picks the branch. A stale start
 * ends in Stale, RevalidateOk or RevalidateFailed and logs a cache event. A fresh start replaces
 * the posts on success.
 */
package app.chat

import androidx.lifecycle.viewModelScope
import app.cache.CacheState
import app.log.DebugLog
import app.log.LogCategory
import com.midedor.shared.domain.model.FeedAccessDeniedException
import kotlinx.coroutines.launch

class FeedRevalidateJob(
    private val viewModel: FeedViewModel
) {
    suspend fun run() {
        // Read once up front, so later branches agree even if the flag changes during the
        // requests.
        val wasStale = viewModel.flags.isStale()
        viewModel.updateUiState(viewModel.getUiState().copy(
            isLoading = true,
            error = null,
            cacheState = if (wasStale) CacheState.Revalidating else viewModel.getUiState().cacheState
        ))
        // A one-item lite page is shown first when nothing is on screen yet
        viewModel.getFeedUseCase.invoke(null, 1, true).onSuccess { liteResponse ->
            if (viewModel.getUiState().posts.isEmpty() && liteResponse.items.isNotEmpty()) {
                // Lite posts are used only when nothing is shown yet, so they never overwrite
                // posts already on screen.
                viewModel.updateUiState(viewModel.getUiState().copy(
                    posts = liteResponse.items,
                    nextCursor = liteResponse.nextCursor,
                    hasMore = liteResponse.hasMore,
                    error = null
                ))
                viewModel.logRenderCounts("lite")
            }
            // onLitePageLoaded runs in its own coroutine, so the full request below starts without
            // waiting for it. It runs on any lite success, even when the lite posts were not used.
            viewModel.viewModelScope.launch {
                viewModel.onLitePageLoaded()
            }
        }
        viewModel.getFeedUseCase.invoke(null)
            .onSuccess { response ->
                if (wasStale && response.fromStaleCache) {
                    // When a stale start is answered again from stale cache, the current posts
                    // stay and Stale is shown. If nothing is on screen, RevalidateFailed is shown
                    // instead.
                    viewModel.updateUiState(viewModel.getUiState().copy(
                        isLoading = false,
                        isRefreshing = false,
                        cacheState = if (viewModel.getUiState().posts.isNotEmpty()) CacheState.Stale else CacheState.RevalidateFailed
                    ))
                    val eventName = "cache.stale_banner_shown"
                    val map = mapOf("screen" to "feed")
                    // Sorting the keys keeps the line stable, for example cache.stale_banner_shown
                    // screen=feed. With two keys it reads cache.revalidate_failed
                    // reason=network_down screen=feed.
                    val sorted = map.entries.sortedWith(compareBy { it.key })
                    val kvString = sorted.joinToString(" ") { "${it.key}=${it.value}" }
                    val line = if (kvString.isEmpty()) eventName else "$eventName $kvString"
                    DebugLog.log(LogCategory.NETWORK, line)
                } else if (wasStale) {
                    // Fresh data after a stale start updates paging, marks RevalidateOk and sets
                    // createdAtMillis to now, but keeps the posts already shown.
                    viewModel.updateUiState(viewModel.getUiState().copy(
                        isLoading = false,
                        isRefreshing = false,
                        error = null,
                        nextCursor = response.nextCursor,
                        hasMore = response.hasMore,
                        cacheState = CacheState.RevalidateOk,
                        createdAtMillis = System.currentTimeMillis()
                    ))
                    val eventName = "cache.revalidate_ok"
                    val map = mapOf("screen" to "feed")
                    val sorted = map.entries.sortedWith(compareBy { it.key })
                    val kvString = sorted.joinToString(" ") { "${it.key}=${it.value}" }
                    val line = if (kvString.isEmpty()) eventName else "$eventName $kvString"
                    DebugLog.log(LogCategory.NETWORK, line)
                } else {
                    // A non-stale start replaces the posts with the full first page.
                    viewModel.updateUiState(viewModel.getUiState().copy(
                        posts = response.items,
                        isLoading = false,
                        isRefreshing = false,
                        nextCursor = response.nextCursor,
                        hasMore = response.hasMore
                    ))
                    viewModel.logRenderCounts("full")
                }
            }
            .onFailure { e ->
                if (e is FeedAccessDeniedException) {
                    // Denial sets the shared access flag to false and clears the error, so the
                    // screen reacts to the flag instead of an error message.
                    viewModel.feedAccessBus.access.value = false
                    val currentState = viewModel.getUiState()
                    viewModel.updateUiState(currentState.copy(isLoading = false, isRefreshing = false, error = null))
                } else if (wasStale) {
                    // On a stale start, cached posts on screen turn a failure into the Stale
                    // banner. With none, the error message and RevalidateFailed are shown.
                    val isOk = viewModel.getUiState().posts.isNotEmpty()
                    if (isOk) {
                        viewModel.updateUiState(viewModel.getUiState().copy(
                            isLoading = false,
                            isRefreshing = false,
                            cacheState = CacheState.Stale
                        ))
                        val eventName = "cache.stale_banner_shown"
                        val map = mapOf("screen" to "feed")
                        val sorted = map.entries.sortedWith(compareBy { it.key })
                        val kvString = sorted.joinToString(" ") { "${it.key}=${it.value}" }
                        val line = if (kvString.isEmpty()) eventName else "$eventName $kvString"
                        DebugLog.log(LogCategory.NETWORK, line)
                    } else {
                        viewModel.updateUiState(viewModel.getUiState().copy(
                            isLoading = false,
                            isRefreshing = false,
                            error = e.message,
                            cacheState = CacheState.RevalidateFailed
                        ))
                        val eventName = "cache.revalidate_failed"
                        val map = mapOf("screen" to "feed", "reason" to "network_down")
                        val sorted = map.entries.sortedWith(compareBy { it.key })
                        val kvString = sorted.joinToString(" ") { "${it.key}=${it.value}" }
                        val line = if (kvString.isEmpty()) eventName else "$eventName $kvString"
                        DebugLog.log(LogCategory.NETWORK, line)
                    }
                } else {
                    // A fresh start that fails shows the error and keeps any posts.
                    viewModel.updateUiState(viewModel.getUiState().copy(isLoading = false, isRefreshing = false, error = e.message))
                }
            }
    }
}
