/*
 * Registers the profile destination and three sub-screens opened from it. The profile screen gets
 * the shared view models and theme state from the caller and turns each user action into a
 * navigation call. Each sub-screen gets its own view model from Koin and returns with a plain
 * back-stack pop. The consultation screen also gets the shared profile view model.
 */
package com.midedor.app.navigation.graphs

import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable

import com.midedor.app.feature.profile.ui.BlockedUsersScreen
import com.midedor.app.feature.profile.ui.ProfileScreen
import com.midedor.app.navigation.Screen
import com.midedor.app.ui.consultation.ConsultationRequestScreen
import com.midedor.app.ui.profile.NotificationSettingsScreen
import com.midedor.app.viewmodel.AppLockViewModel
import com.midedor.app.viewmodel.AuthViewModel
import com.midedor.app.viewmodel.ConsultationViewModel
import com.midedor.app.viewmodel.ModerationViewModel
import com.midedor.app.viewmodel.NotificationSettingsViewModel
import com.midedor.app.viewmodel.ProfileViewModel
import com.midedor.designsystem.ThemePreference

import org.koin.androidx.compose.koinViewModel

fun NavGraphBuilder.profileNavGraph(
    navController: NavController,
    profileViewModel: ProfileViewModel,
    authViewModel: AuthViewModel,
    appLockViewModel: AppLockViewModel,
    themePreference: ThemePreference,
    onThemeChanged: (ThemePreference) -> Unit,
) {
    // Each callback pushes a route onto the back stack, and logout is the only one that also
    // clears the stack.
    composable(Screen.Profile.route) {
        ProfileScreen(
            profileViewModel = profileViewModel,
            authViewModel = authViewModel,
            appLockViewModel = appLockViewModel,
            themePreference = themePreference,
            onThemeChanged = onThemeChanged,
            onLogoutClick = {
                navController.navigate(Screen.Welcome.route) {
                    // popUpTo(0) with inclusive removes every existing entry, so Welcome becomes
                    // the only entry and back cannot return to the profile or any earlier screen.
                    popUpTo(0) { inclusive = true }
                }
            },
            onAdminPanelClick = {
                navController.navigate(Screen.AdminDashboard.route)
            },
            onPinSetupClick = {
                navController.navigate(Screen.PinSetup.route)
            },
            onConsultationRequestClick = {
                navController.navigate(Screen.ConsultationRequest.route)
            },
            onNotificationSettingsClick = {
                navController.navigate(Screen.NotificationSettings.route)
            },
            onBlockedUsersClick = {
                navController.navigate(Screen.BlockedUsers.route)
            }
        )
    }
    composable(Screen.BlockedUsers.route) {
        // Obtained inside the destination, so the view model is scoped to this back-stack entry:
        // it is created on entry and cleared when the screen is popped.
        val viewModel = koinViewModel<ModerationViewModel>()
        BlockedUsersScreen(
            viewModel = viewModel,
            onBackClick = { navController.popBackStack() }
        )
    }
    composable(Screen.NotificationSettings.route) {
        val viewModel = koinViewModel<NotificationSettingsViewModel>()
        NotificationSettingsScreen(
            viewModel = viewModel,
            onBackClick = { navController.popBackStack() }
        )
    }
    composable(Screen.ConsultationRequest.route) {
        // This screen also gets the shared profileViewModel, so it reads the same profile state
        // the profile screen shows, alongside its own per-entry view model.
        val viewModel = org.koin.androidx.compose.koinViewModel<ConsultationViewModel>()
        ConsultationRequestScreen(
            consultationViewModel = viewModel,
            profileViewModel = profileViewModel,
            onBackClick = { navController.popBackStack() }
        )
    }

}
