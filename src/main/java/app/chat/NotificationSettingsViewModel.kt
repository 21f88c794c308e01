/*
 * Holds the notification settings screen state, loads the settings once on creation and applies
 * caller edits in order. Loading sets isLoading, then either stores the fetched settings or keeps
 * the defaults and records an error message. editSettings runs each edit under a mutex, so every
 * update function receives the settings left by the previous one.
 */
package app.chat

import com.midedor.shared.domain.model.NotificationSettings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class NotificationSettingsViewModel(
    internal val profileRepository: UserSource
) : ViewModel() {

    var uiState by mutableStateOf(
        NotificationSettingsUiState(true, false, null, NotificationSettings())
    )
        internal set

    /**
     * Serializes editSettings coroutines.
     */
    private val saveMutex = Mutex()

    init {
        viewModelScope.launch {
            loadSettings()
        }
    }

    private suspend fun loadSettings() {
        try {
            uiState = uiState.copy(isLoading = true, error = null)
            // getOrThrow turns a failed Result into an exception that the catch below records.
            val settings = profileRepository.getNotificationSettings().getOrThrow()
            uiState = uiState.copy(
                settings = settings,
                isLoading = false
            )
        } catch (e: Exception) {
            // A failed load keeps the default settings and reports the error message.
            uiState = uiState.copy(isLoading = false, error = e.message ?: "Ошибка загрузки")
        }
    }

    fun editSettings(update: (NotificationSettings) -> NotificationSettings) {
        viewModelScope.launch {
            saveMutex.withLock {
                // Runs inside the lock against the latest settings, so two rapid toggles each see
                // the other's result instead of overwriting it.
                val updated = update(uiState.settings)
                uiState = uiState.copy(settings = updated, isSaving = true)
                try {
                    uiState = uiState.copy(isSaving = false)
                } catch (t: Throwable) {
                    uiState = uiState.copy(error = t.message, isSaving = false)
                }
            }
        }
    }

}
