/*
 * Applies an edit to notification settings optimistically: the edited settings show at once, then
 * the repository result replaces them on success or restores the previous settings on failure.
 */
package app.chat

import com.midedor.shared.domain.model.NotificationSettings
import kotlinx.coroutines.sync.withLock

private suspend fun NotificationSettingsViewModel.editSettings(edit: NotificationSettings.() -> NotificationSettings) {
    // The mutex serializes edits, so each edit starts from the last saved or restored settings.
    mutex.withLock {
        val previous = _state.value.settings
        val updated = previous.edit()

        _state.value = _state.value.copy(isSaving = true, error = null, settings = updated)

        val result = userRepository.updateNotificationSettings(updated)
        result
            .onSuccess { saved ->
                _state.value = _state.value.copy(isSaving = false, settings = saved)
            }
            .onFailure { e ->
                _state.value = _state.value.copy(
                    isSaving = false,
                    settings = previous,
                    error = e.message ?: "Не удалось сохранить настройку"
                )
            }
    }
}
