/*
 * Forwards the profile destination's view models, theme setting and navigation callbacks unchanged
 * to ProfileScreen, adding no state or logic of its own.
 */
package com.midedor.app.feature.profile

import androidx.compose.runtime.Composable
import com.midedor.app.feature.profile.ui.ProfileScreen
import com.midedor.app.viewmodel.AppLockViewModel
import com.midedor.app.viewmodel.AuthViewModel
import com.midedor.app.viewmodel.ProfileViewModel
import com.midedor.designsystem.ThemePreference

/**
 * Each callback defaults to a no-op, so an omitted one leaves its action doing nothing;
 * appLockViewModel may be null, and the theme defaults to SYSTEM.
 */
@Composable
fun ProfileRoute(
    profileViewModel: ProfileViewModel,
    authViewModel: AuthViewModel,
    appLockViewModel: AppLockViewModel? = null,
    themePreference: ThemePreference = ThemePreference.SYSTEM,
    onThemeChanged: (ThemePreference) -> Unit = {},
    onLogoutClick: () -> Unit = {},
    onAdminPanelClick: () -> Unit = {},
    onPinSetupClick: () -> Unit = {},
    onConsultationRequestClick: () -> Unit = {},
    onNotificationSettingsClick: () -> Unit = {},
    onBlockedUsersClick: () -> Unit = {},
) {
    // Named arguments keep the six same-typed () -> Unit callbacks from being matched to the wrong
    // parameter by position.
    ProfileScreen(
        profileViewModel = profileViewModel,
        authViewModel = authViewModel,
        appLockViewModel = appLockViewModel,
        themePreference = themePreference,
        onThemeChanged = onThemeChanged,
        onLogoutClick = onLogoutClick,
        onAdminPanelClick = onAdminPanelClick,
        onPinSetupClick = onPinSetupClick,
        onConsultationRequestClick = onConsultationRequestClick,
        onNotificationSettingsClick = onNotificationSettingsClick,
        onBlockedUsersClick = onBlockedUsersClick,
    )
}
