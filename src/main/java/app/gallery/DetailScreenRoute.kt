/*
 * Draws the app lock, chat list, post detail or consultation form screen for a navigation route,
 * chosen by screenId. A single view model is supplied at construction as a plain ViewModel, and
 * each branch casts it to the type its screen takes. The caller must therefore pair each screenId
 * with the matching view model: AppLockViewModel for 0, ChatListViewModel for 1, FeedViewModel for
 * 2 and ProfileViewModel for any other value.
 */
package app.gallery

import androidx.lifecycle.ViewModel
import app.ui.common.UiHelpers
import app.chat.ui3.ComposeHelpers
import app.ui.chat.ScreenComponents
import app.navigation.NavigateAction
import navgraph.NavGraphBuilder
import navigation.NavBackStackEntry
import navigation.NavController
import app.state.Composer
import app.state.ComposerImpl
import app.chat.AppLockViewModel
import viewmodels.ChatListViewModel
import app.chat.ConsultationViewModel
import viewmodels.FeedViewModel
import app.chat.ProfileViewModel
import kotlin.jvm.functions.Function4

/**
 * Route builder that draws one of several screens, selected by [screenId].
 *
 * @param viewModel The view model instance for the screen (cast to the type the selected screen uses).
 * @param navController The NavController to be used by the screen's callbacks.
 * @param screenId A specific ID that determines which screen's content to draw.
 */
class DetailScreenRoute(
    val viewModel: ViewModel,
    val navController: NavController,
    val screenId: Int
) : Function4<NavGraphBuilder, NavBackStackEntry, Composer, Int, Unit> {

    override fun invoke(
        navGraphBuilder: NavGraphBuilder,
        backStackEntry: NavBackStackEntry,
        composer: Composer,
        changed: Int
    ) {
        // A view model of the wrong type for the chosen screenId makes the cast in that branch
        // throw ClassCastException.
        when (this.screenId) {
            0 -> {
                // Handlers 15 and 16 both pop the back stack.
                val onBack = NavActionHandler(this.navController, 15)
                val onClose = NavActionHandler(this.navController, 16)
                UiHelpers.AppLockScreen(
                    this.viewModel as AppLockViewModel,
                    onBack,
                    onClose,
                    composer,
                    8
                )
            }
            1 -> {
                val navigateHelper = NavigateAction(this.navController, 2)
                ComposeHelpers.ChatListScreen(
                    this.viewModel as ChatListViewModel,
                    navigateHelper,
                    null,
                    composer,
                    8
                )
            }
            2 -> {
                // Falls back to an empty string when the arguments bundle or the postId key is
                // missing.
                val postId = backStackEntry.arguments?.getString("postId") ?: ""
                // Handler 18 pops the back stack.
                val onDashboard = NavActionHandler(this.navController, 18)

                ScreenComponents.showPostDetail(
                    postId,
                    this.viewModel as FeedViewModel,
                    onDashboard,
                    composer,
                    64
                )
            }
            else -> {
                // Any screenId below 0 or above 2 lands here. Only this branch also resolves a
                // ConsultationViewModel through Koin, which needs ComposerImpl, and passes it
                // together with the constructor's ProfileViewModel; handler 27 falls to the
                // default pop in NavActionHandler.
                val composerImpl = composer as ComposerImpl
                val consultationViewModel = resolveScreenViewModel(ConsultationViewModel::class, composerImpl)

                ScreenComponents.showConsultationForm(
                    consultationViewModel,
                    this.viewModel as ProfileViewModel,
                    NavActionHandler(this.navController, 27),
                    composerImpl,
                    0x48
                )
            }
        }
    }
}
