/*
 * Keeps the notification settings screen state in Compose state, loads it from the profile
 * repository on creation, and applies changes optimistically: toggle shows the new settings at
 * once, saves them, then keeps the saved result or restores the old value. A mutex runs toggles
 * one after another.
 */
package com.midedor.app.viewmodel

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.midedor.shared.domain.model.NotificationSettings
import com.midedor.shared.domain.repository.ProfileRepository
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class NotificationSettingsViewModel(
    private val profileRepository: ProfileRepository
) : ViewModel() {

    /**
     * Backed by Compose state, so composables that read uiState recompose after each setUiState.
     */
    private val uiStateHolder = mutableStateOf(NotificationSettingsUiState())
    /**
     * Serializes toggle calls so each transform starts from the settings left by the previous save
     * or rollback.
     */
    private val mutex = Mutex()

    val uiState: NotificationSettingsUiState
        get() = uiStateHolder.value

    private fun setUiState(state: NotificationSettingsUiState) {
        uiStateHolder.value = state
    }

    init {
        load()
    }

    fun load() {
        viewModelScope.launch {
            // Each update copies the latest uiState rather than a captured one, so only the named
            // fields change.
            setUiState(uiState.copy(isLoading = true, error = null))
            profileRepository.getNotificationSettings()
                .onSuccess { settings ->
                    setUiState(uiState.copy(isLoading = false, settings = settings))
                }
                .onFailure { err ->
                    setUiState(uiState.copy(isLoading = false, error = err.message ?: "Ошибка загрузки"))
                }
        }
    }

    fun toggle(transform: (NotificationSettings) -> NotificationSettings) {
        viewModelScope.launch {
            mutex.withLock {
                // prev is kept for rollback: if transform flips a flag, the UI shows it flipped
                // until a failure restores prev.
                val prev = uiState.settings
                val next = transform(prev)

                // optimistic UI
                setUiState(uiState.copy(isSaving = true, error = null, settings = next))

                profileRepository.updateNotificationSettings(next)
                    .onSuccess { saved ->
                        setUiState(uiState.copy(isSaving = false, settings = saved))
                    }
                    .onFailure { err ->
                        setUiState(
                            uiState.copy(
                                isSaving = false,
                                error = err.message ?: "Не удалось сохранить настройку",
                                settings = prev // rollback
                            )
                        )
                    }
            }
        }
    }

    fun clearError() {
        setUiState(uiState.copy(error = null))
    }
}
