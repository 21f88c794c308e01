/*
 * Composable entry for the auth flow that passes the given view model and the three button
 * callbacks straight to WelcomeScreen, each callback defaulting to a no-op.
 */
package com.midedor.app.feature.auth

import androidx.compose.runtime.Composable
import com.midedor.app.feature.auth.ui.WelcomeScreen
import com.midedor.app.viewmodel.AuthViewModel

@Composable
fun AuthRoute(
    authViewModel: AuthViewModel,
    onLoginClick: () -> Unit = {},
    onRegisterClick: () -> Unit = {},
    onGuestClick: () -> Unit = {},
) {
    WelcomeScreen(
        authViewModel = authViewModel,
        onLoginClick = onLoginClick,
        onRegisterClick = onRegisterClick,
        onGuestClick = onGuestClick,
    )
}
