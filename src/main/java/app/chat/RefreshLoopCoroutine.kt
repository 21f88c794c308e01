/*
 * Loops forever, waiting the short interval when caching is on and the long one otherwise, then
 * refreshing if stale.
 */
package app.chat

import kotlinx.coroutines.delay

private suspend fun RefreshLoopCoroutine(viewModel: ChatListViewModel) {
    while (true) {
      val interval = if (viewModel.cacheEnabled) viewModel.shortTimeoutMs else viewModel.longTimeoutMs
      delay(interval)
      viewModel.refreshIfStale()
    }
  }
