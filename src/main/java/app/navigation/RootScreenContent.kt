/*
 * Draws the root screen column: a network status banner on top and, below it, either a loading
 * skeleton or the app's navigation host. The choice depends on the auth UI state: until the auth
 * check completes, five placeholder rows fill the space, and afterwards a NavHost is built whose
 * start route comes from the login and pending flags. All view models, the context and the result
 * callback are handed through to AppNavGraph as the graph builder.
 */
package app.navigation

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.PaddingValues
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import app.chat.AppLockViewModel
import app.chat.AuthUiState
import app.chat.AuthViewModel
import app.chat.ChatListViewModel
import app.chat.FeedViewModel
import app.chat.ProfileViewModel
import app.chat.ui2.SkeletonList
import app.chat.ui3.NetworkStatusBanner
import app.theme.ThemePreference
import app.ui.screens.ThemeSettings

private class RootScreenContent(
    private val dialogState: ThemePreference,
    private val sessionState: AuthUiState,
    private val navController: NavHostController,
    private val appRouter: AuthViewModel,
    private val uiStateHolder: AppLockViewModel,
    private val context: Context,
    private val screenActions: FeedViewModel,
    private val bottomBarState: ChatListViewModel,
    private val drawerState: ProfileViewModel,
    private val snackbarState: ThemeSettings,
    private val onResult: (Any?) -> Unit
) {

    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        // The padding passed in is applied to the whole column, banner included.
        val explicitPadding = (innerPadding)

        Column(Modifier.padding(explicitPadding).fillMaxSize()) {
            // The banner sits above both branches, so it also shows during the auth check.
            NetworkStatusBanner(dialogState)
            if (!sessionState.isAuthCheckComplete) {
                // Placeholder rows while the auth check is still running
                SkeletonList(itemCount = 5, modifier = Modifier.weight(1f).fillMaxWidth())
            } else {
                // Logged-in wins over pending: with isLoggedIn and isPending both true the start
                // is chat_list, and with both false it is welcome.
                val startRoute = when {
                    sessionState.isLoggedIn -> "chat_list"
                    sessionState.isPending  -> "pending_verification"
                    else                    -> "welcome"
                }
                // weight(1f) lets the host take the height left under the banner, as the skeleton
                // does in the other branch.
                NavHost(
                    navController  = navController,
                    startDestination = startRoute,
                    modifier       = Modifier.weight(1f),
                    builder        = AppNavGraph(
                        navController      = navController,
                        appRouter          = appRouter,
                        uiStateHolder      = uiStateHolder,
                        context            = context,
                        sessionState       = sessionState,
                        screenActions      = screenActions,
                        bottomBarState     = bottomBarState,
                        drawerState        = drawerState,
                        snackbarState      = snackbarState,
                        onResult           = onResult
                    )
                )
            }
        }
    }
}
