/*
 * Notification settings screen state: load and save flags, last error, current settings.
 */
package app.chat

import com.midedor.shared.domain.model.NotificationSettings

data class NotificationSettingsUiState(
    val isLoading: Boolean,
    val isSaving: Boolean,
    val error: String?,
    val settings: NotificationSettings
)
