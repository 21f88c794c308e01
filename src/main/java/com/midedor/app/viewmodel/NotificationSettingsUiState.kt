/*
 * Plain UI state for the notification settings screen: loading and saving flags, error text, and
 * current settings.
 */
package com.midedor.app.viewmodel

import com.midedor.shared.domain.model.NotificationSettings

data class NotificationSettingsUiState(
    val isLoading: Boolean = true,
    val isSaving: Boolean = false,
    val error: String? = null,
    val settings: NotificationSettings = NotificationSettings()
)
