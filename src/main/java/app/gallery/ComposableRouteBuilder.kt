/*
 * Draws one of seven admin, chat, notification-settings or moderation screens inside a navigation
 * graph, chosen by the screenId given at construction. Each call to invoke casts the composer to
 * ComposerImpl and obtains the screen's view model through resolveScreenViewModel, which looks it
 * up with Koin against the current ViewModelStoreOwner. It then calls the screen's composable with
 * NavActionHandler or NavigateAction callbacks bound to the same NavController. Screens 3 and 4
 * also read string arguments from the back stack entry before drawing.
 */
package app.gallery

import app.ui2.AppHelpers
import adminusers.AdminUsersUi
import androidx.lifecycle.ViewModel
import app.main.AppUtils
import chatlist.ModerationUi
import chatroom.ChatScreens
import app.navigation.NavigateAction
import navgraph.NavGraphBuilder
import navigation.NavBackStackEntry
import navigation.NavController
import notificationsettings.NotificationSettingsUi
import org.koin.androidx.compose.defaultExtras
import org.koin.androidx.viewmodel.resolveViewModel
import org.koin.compose.currentKoinScope
import app.state.Composer
import app.state.ComposerImpl
import userdetail.UserDetailUi
import viewmodelcompose.ViewModelStoreOwnerProvider
import app.chat.AdminUsersViewModel
import viewmodels.ChatRoomViewModel
import viewmodels.ModerationViewModel
import app.chat.NotificationSettingsViewModel
import kotlin.jvm.functions.Function4
import kotlin.reflect.KClass

/**
 * A route builder for composable screens.
 *
 * @param navController The NavController to be used by the screen.
 * @param screenId Selects which screen is drawn.
 */
class ComposableRouteBuilder(
    val navController: NavController,
    val screenId: Int
) : Function4<NavGraphBuilder, NavBackStackEntry, Composer, Int, Unit> {

    /**
     * Only the back stack entry and the composer are read; the NavGraphBuilder and the trailing
     * Int are ignored.
     */
    override fun invoke(
        navGraphBuilder: NavGraphBuilder,
        backStackEntry: NavBackStackEntry,
        composer: Composer,
        unusedInt: Int
    ) {
        // screenId is fixed per instance, so one instance always draws the same screen; values 0
        // to 5 are matched explicitly and any other value falls to the moderation screen.
        when (this.screenId) {
            0 -> {
                // resolveScreenViewModel requires ComposerImpl, so a Composer of another type
                // makes this cast throw ClassCastException; every branch does the same cast.
                val composerImpl = composer as ComposerImpl
                val adminViewModel = resolveScreenViewModel(AdminUsersViewModel::class, composerImpl)
                // Handler 0 pops the back stack, 1 navigates to admin_users and 2 navigates to
                // admin_posts.
                AppUtils.drawAdminContent(
                    adminViewModel,
                    NavActionHandler(this.navController, 0),
                    NavActionHandler(this.navController, 1),
                    NavActionHandler(this.navController, 2),
                    composerImpl,
                    8
                )
            }
            1 -> {
                val composerImpl = composer as ComposerImpl
                val adminViewModel = resolveScreenViewModel(AdminUsersViewModel::class, composerImpl)
                // Handler 3 pops the back stack.
                AdminUsersUi.AdminUsersScreen(
                    adminViewModel,
                    NavActionHandler(this.navController, 3),
                    composerImpl,
                    8
                )
            }
            2 -> {
                val composerImpl = composer as ComposerImpl
                val adminViewModel = resolveScreenViewModel(AdminUsersViewModel::class, composerImpl)
                // Handler 4 pops the back stack.
                AppHelpers.AdminPanel(
                    adminViewModel,
                    NavActionHandler(this.navController, 4),
                    NavigateAction(this.navController, 1),
                    composerImpl,
                    8
                )
            }
            // admin user detail: userId argument
            3 -> {
                // A missing arguments bundle or a missing userId key both give an empty string, so
                // the screen is still drawn rather than failing.
                val userId = backStackEntry.arguments?.getString("userId") ?: ""
                val composerImpl = composer as ComposerImpl
                val adminViewModel = resolveScreenViewModel(AdminUsersViewModel::class, composerImpl)
                UserDetailUi.UserDetailScreen(
                    userId,
                    adminViewModel,
                    NavActionHandler(this.navController, 5),
                    composerImpl,
                    64
                )
            }
            // chat room: channelId and optional messageId arguments
            4 -> {
                val channelId = backStackEntry.arguments?.getString("channelId") ?: ""
                // Unlike channelId, messageId has no fallback and is passed on as null when
                // absent; for example, a route carrying only channelId yields a null messageId.
                val messageId = backStackEntry.arguments?.getString("messageId")
                val composerImpl = composer as ComposerImpl
                val chatRoomViewModel = resolveScreenViewModel(ChatRoomViewModel::class, composerImpl)
                // Handler 17 pops the back stack.
                ChatScreens.showChatRoom(
                    channelId,
                    chatRoomViewModel,
                    NavActionHandler(this.navController, 17),
                    NavigateAction(this.navController, 3),
                    messageId,
                    composerImpl,
                    64
                )
            }
            5 -> {
                val composerImpl = composer as ComposerImpl
                // Handler 25 pops the back stack.
                val settingsViewModel = resolveScreenViewModel(NotificationSettingsViewModel::class, composerImpl)
                NotificationSettingsUi.NotificationSettingsScreen(
                    settingsViewModel,
                    NavActionHandler(this.navController, 25),
                    composerImpl,
                    8
                )
            }
            else -> {
                // Reached for every screenId outside 0 to 5, negative ones included; handler 26
                // pops the back stack.
                val composerImpl = composer as ComposerImpl
                val moderationViewModel = resolveScreenViewModel(ModerationViewModel::class, composerImpl)
                ModerationUi.ModerationScreen(
                    moderationViewModel,
                    NavActionHandler(this.navController, 26),
                    composerImpl,
                    8
                )
            }
        }
    }
}

/**
 * Resolves a Koin view model from the current view model store owner and Koin scope.
 */
internal fun <T : ViewModel> resolveScreenViewModel(viewModelClass: KClass<T>, composer: ComposerImpl): T {
    // The replaceable group opened here must be closed by composer.end before returning, so that
    // the composer's groups stay balanced.
    composer.startReplaceableGroup(-1614864554)
    // Throws IllegalStateException with this message when the composition supplies no
    // ViewModelStoreOwner.
    val viewModelStoreOwner = checkNotNull(ViewModelStoreOwnerProvider.current(composer)) {
        "No ViewModelStoreOwner was provided via LocalViewModelStoreOwner"
    }
    val extras = defaultExtras(viewModelStoreOwner, composer, 8)
    val scope = currentKoinScope(composer, 0)
    // The view model is resolved against the owner's ViewModelStore with the default extras and
    // the current Koin scope; the null arguments leave the remaining optional inputs unset.
    val viewModel = resolveViewModel(
        viewModelClass,
        viewModelStoreOwner.viewModelStore,
        null,
        extras,
        null,
        scope,
        null
    )
    composer.end(false)
    return viewModel
}
