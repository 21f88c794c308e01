/*
 * Requests a data export for the profile screen. It sets the exporting flag first, then clears it
 * and records either success or an error message.
 */
package app.chat

import app.auth2.UserRepository

private suspend fun exportData(viewModel: ProfileViewModel) {
    // Clears any earlier error so a stale message is not shown while the export runs; on failure,
    // a fixed fallback text replaces a null exception message.
    viewModel._state.value = viewModel.getState().copy(isExporting = true, error = null)
    
    (viewModel.profileRepository as UserRepository).exportData().fold(
        onSuccess = {
            viewModel._state.value = viewModel.getState().copy(
                error = null,
                isExporting = false,
                isExported = true
            )
        },
        onFailure = { e ->
            viewModel._state.value = viewModel.getState().copy(
                isExporting = false,
                error = e.message ?: "Не удалось запросить экспорт данных"
            )
        }
    )
}
