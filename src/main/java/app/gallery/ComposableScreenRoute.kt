/*
 * Draws the welcome, login or registration screen for a navigation route, picked by screenId, and
 * every one of these screens shares the AuthViewModel passed in at construction. The composer is
 * passed through as given and no view model is resolved here. Navigation buttons get
 * NavActionHandler callbacks bound to the same NavController.
 */
package app.gallery

import app.main.AppUtils
import authcallbacks.ActionCallback
import app.ui.login.LayoutUtils
import navgraph.NavGraphBuilder
import navigation.NavBackStackEntry
import navigation.NavController
import app.property.ScreenHelpers
import app.state.Composer
import viewmodels.AuthViewModel
import kotlin.jvm.functions.Function4

/**
 * Represents a composable route builder.
 * It holds dependencies (AuthViewModel, NavController) and switches
 * its logic based on the `screenId`.
 */
class ComposableScreenRoute(
    val authViewModel: AuthViewModel,
    val navController: NavController,
    val screenId: Int
) : Function4<NavGraphBuilder, NavBackStackEntry, Composer, Int, Unit> {

    override fun invoke(
        navGraphBuilder: NavGraphBuilder,
        backStackEntry: NavBackStackEntry,
        composer: Composer,
        changedMask: Int
    ) {
        when (this.screenId) {
            0 -> {
                // Handlers 6 and 7 navigate to login and register respectively.
                val onLogin = NavActionHandler(navController, 6)
                val onRegister = NavActionHandler(navController, 7)

                AppUtils.drawWelcomeScreen(
                    authViewModel,
                    onLogin,
                    onRegister,
                    ActionCallback(authViewModel, 5, navController),
                    composer,
                    8
                )
            }

            1 -> {
                // In argument order, handler 8 pops the back stack, 9 navigates to chat_list, 10
                // navigates to pending_verification and 11 navigates to register.
                LayoutUtils.LoginContent(
                    authViewModel,
                    NavActionHandler(navController, 8),
                    NavActionHandler(navController, 9),
                    NavActionHandler(navController, 10),
                    NavActionHandler(navController, 11),
                    composer,
                    8
                )
            }

            else -> {
                // Reached for any screenId other than 0 and 1; handler 12 pops the back stack and
                // handler 13 navigates to pending_verification.
                ScreenHelpers.RegistrationScreen(
                    authViewModel,
                    NavActionHandler(navController, 12),
                    NavActionHandler(navController, 13),
                    composer,
                    8
                )
            }
        }
    }
}
