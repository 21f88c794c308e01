/*
 * Refreshes the session list. Sessions from cachedSessions are shown first when the state is
 * empty, then replaced by fetched ones, which also overwrite cachedSessions on success.
 */
package app.chat

private suspend fun loadCachedList(viewModel: ProfileViewModel) {
    // Uses cachedSessions only when the state has no sessions yet; for example, an empty state
    // with three cached sessions shows those three.
    val listToShow = if (viewModel.getState().sessions.isEmpty() && cachedSessions.isNotEmpty()) cachedSessions else viewModel.getState().sessions
    // isOffline is true only while there is nothing to show.
    viewModel._state.value = viewModel.getState().copy(isBackgroundRefresh = false, sessions = listToShow, error = null, isOffline = listToShow.isEmpty())
    viewModel.getSessionsUseCase.execute().fold(
        onSuccess = { sessions ->
            cachedSessions = sessions
            viewModel._state.value = viewModel.getState().copy(sessions = sessions, isOffline = false, isBackgroundRefresh = false)
        },
        onFailure = { e ->
            val list = if (viewModel.getState().sessions.isEmpty() && cachedSessions.isNotEmpty()) cachedSessions else viewModel.getState().sessions
            if (list.isNotEmpty()) {
                // A failure with sessions to show keeps the list and leaves error untouched.
                viewModel._state.value = viewModel.getState().copy(sessions = list, isOffline = false, isBackgroundRefresh = false)
            } else {
                // With nothing to show, the failure message is exposed and isBackgroundRefresh is
                // set.
                viewModel._state.value = viewModel.getState().copy(error = e.message, isOffline = false, isBackgroundRefresh = true)
            }
        }
    )
}
