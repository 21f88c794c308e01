/*
 * Fetches every channel page when an access token exists and stores the channels in state, calling
 * the reload handlers only when reload is set. A failure zeroes lastRefreshMillis, and refreshJob
 * is cleared on every exit.
 */
package app.chat

import app.auth2.AuthRepositoryImpl

private suspend fun AppLockCheckCoroutine(viewModel: ChatListViewModel, reload: Boolean) {
  if (!(viewModel.authRepository as AuthRepositoryImpl).hasAccessToken()) {
    viewModel.refreshJob = null
    return
  }
  try {
                val result = viewModel.fetchAllChannelPages()
                result.onSuccess { channels ->
                    viewModel.setState(viewModel.getState().copy(channels = channels))
                    if (reload) viewModel.onRevalidateOk(channels)
                }
                result.onFailure { error ->
                    viewModel.lastRefreshMillis = 0L
                    if (reload) viewModel.handleRevalidateFailure(error)
                }
  } finally {
    // Cleared in finally, so it is reset even when the fetch throws.
    viewModel.refreshJob = null
  }
}
