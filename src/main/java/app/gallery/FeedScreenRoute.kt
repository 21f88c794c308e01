package app.gallery

import android.content.Context
import app.navigation.AuthNavigationAction
import app.navigation.AuthViewModelActions
import navgraph.NavGraphBuilder
import navigation.NavBackStackEntry
import navigation.NavController
import app.state.Composer
import app.ui.content.StatusScreen
import app.chat.AuthUiState
import viewmodels.AuthViewModel
import kotlin.jvm.functions.Function4

/**
 * Route builder lambda for the status screen.
 *
 * @param settings The AuthUiState.
 * @param navController The NavController to be used by the screen's callbacks.
 * @param authViewModel The AuthViewModel used by the screen's actions.
 * @param context The Android Context.
 */
class FeedScreenRoute(
    val settings: AuthUiState,
    val navController: NavController,
    val authViewModel: AuthViewModel,
    val context: Context
) : Function4<NavGraphBuilder, NavBackStackEntry, Composer, Int, Unit> {

    /**
     * All five callbacks are new objects on every invocation. None is remembered across
     * recompositions.
     */
    override fun invoke(
        navGraphBuilder: NavGraphBuilder,
        backStackEntry: NavBackStackEntry,
        composer: Composer,
        int: Int
    ) {
        // Route 14 navigates to "feed" and does not toggle anything.
        val onToggleRead = NavActionHandler(this.navController, 14)

        val navigateToPostAction = AuthNavigationAction(this.authViewModel, this.context, this.navController, 1)

        val likeAction = AuthViewModelActions(this.authViewModel, 2)

        val dislikeAction = AuthViewModelActions(this.authViewModel, 3)

        val unlikeAction = AuthViewModelActions(this.authViewModel, 4)

        // isLoading is read from the AuthUiState passed to the constructor, not from
        // authViewModel. It only changes when a new FeedScreenRoute is built.
        StatusScreen.statusActions(
            onToggleRead,
            navigateToPostAction,
            likeAction,
            dislikeAction,
            unlikeAction,
            this.settings.isLoading,
            composer,
            0
        )
    }
}
