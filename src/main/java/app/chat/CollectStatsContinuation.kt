/*
 * Reads the current notification preferences once and publishes them to the view model's mutable
 * state flow.
 */
package app.chat

internal suspend fun collectStatsContinuation(viewModel: ChatListViewModel) {
    val prefs = viewModel.notificationPreferencesRepository.getState()
    viewModel.mutableStateFlow.value = prefs
}
