/*
 * Waits three seconds if the given state carries an error, then clears only the error on the view
 * model's latest state.
 */
package app.notifications

import app.chat.NotificationSettingsUiState
import app.chat.NotificationSettingsViewModel
import kotlinx.coroutines.delay

suspend fun clearStatusAfterDelay(
    state: NotificationSettingsUiState,
    viewModel: NotificationSettingsViewModel
) {
    if (state.error != null) {
        delay(3_000)
        viewModel.setState(viewModel.getState().copy(error = null))
    }
}
