/*
 * Builds the app's navigation graph on a NavGraphBuilder. Each route string is paired with a
 * content object made from view models or state, the NavController and an integer. The registered
 * composable lambda passes the builder scope, the back stack entry and the current composer to
 * that object. The class is itself a (NavGraphBuilder) -> Unit, so it can be passed wherever a
 * graph-building lambda is expected. Its route strings must match the ones NavigateAction,
 * AuthNavigationAction and PendingNavigationDrainer navigate to.
 */
package app.navigation

import android.content.Context
import androidx.compose.runtime.currentComposer
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import app.chat.AppLockViewModel
import app.chat.AuthUiState
import app.chat.AuthViewModel
import app.chat.ChatListViewModel
import app.chat.FeedViewModel
import app.chat.ProfileViewModel
import app.gallery.ComposableRouteBuilder
import app.gallery.ComposableScreenRoute
import app.gallery.DetailScreenRoute
import app.gallery.FeedScreenRoute
import app.gallery.MediaGridLambda
import app.gallery.MediaScreenLambda
import app.notification.NavigationCallbacks
import app.ui.common.AdminPanel
import app.ui.screens.ThemeSettings

/**
 * Declares every destination of the app's navigation graph.
 */
class AppNavGraph(
    private val navController: NavController,
    private val authViewModel: AuthViewModel,
    private val appLockViewModel: AppLockViewModel,
    private val context: Context?,
    private val authState: AuthUiState,
    private val feedViewModel: FeedViewModel,
    private val chatListViewModel: ChatListViewModel,
    private val profileViewModel: ProfileViewModel,
    private val themePreference: ThemeSettings,
    private val onThemeChanged: (ThemeSettings) -> Unit,
) : (NavGraphBuilder) -> Unit {
    /**
     * All content objects are created here, outside the composable lambdas, so each destination
     * reuses one instance across recompositions of that graph.
     */
    override fun invoke(builder: NavGraphBuilder) {
        val navController_ = navController
        // The context must be non-null. Otherwise !! throws before any destination is registered.
        val appContext = context!!
        // Welcome, login and register share one content class and view model and differ only in
        // the trailing integer (0, 1 and 2).
        val welcomeContent = ComposableScreenRoute(authViewModel, navController_, 0)
        builder.composable("welcome") { entry -> welcomeContent(this, entry, currentComposer, 0) }
        val loginContent = ComposableScreenRoute(authViewModel, navController_, 1)
        builder.composable("login") { entry -> loginContent(this, entry, currentComposer, 0) }
        val registerContent = ComposableScreenRoute(authViewModel, navController_, 2)
        builder.composable("register") { entry -> registerContent(this, entry, currentComposer, 0) }
        // This destination receives the authState value given to the constructor, not a value read
        // later, plus the non-null context.
        val pendingVerificationContent = FeedScreenRoute(authState, navController_, authViewModel, appContext)
        builder.composable("pending_verification") { entry -> pendingVerificationContent(this, entry, currentComposer, 0) }
        val pinSetupContent = DetailScreenRoute(appLockViewModel, navController_, 0)
        builder.composable("pin_setup") { entry -> pinSetupContent(this, entry, currentComposer, 0) }
        val feedContent = MediaScreenLambda(feedViewModel, authViewModel, navController_, 0)
        builder.composable("feed") { entry -> feedContent(this, entry, currentComposer, 0) }
        // postId is read from the path segment of post_detail/{postId}. NavigateAction and
        // PendingNavigationDrainer build that path as post_detail/<id>.
        val postDetailArguments = AdminPanel.singletonList(navArgument("postId", NavigationCallbacks(23)))
        // DetailScreenRoute serves pin setup, post detail, chat list and consultation request,
        // each with its own view model and integer 0 to 3.
        val postDetailContent = DetailScreenRoute(feedViewModel, navController_, 2)
        builder.composable(
            "post_detail/{postId}",
            arguments = postDetailArguments,
        ) { entry -> postDetailContent(this, entry, currentComposer, 0) }
        val chatListContent = DetailScreenRoute(chatListViewModel, navController_, 1)
        builder.composable("chat_list") { entry -> chatListContent(this, entry, currentComposer, 0) }
        // channelId is a path segment and messageId a query parameter. PendingNavigationDrainer
        // appends ?messageId= only for a non-blank id, while NavigateAction kind 2 never appends
        // it.
        val chatRoomArguments = listOf(
            navArgument("channelId", NavigationCallbacks(21)),
            navArgument("messageId", NavigationCallbacks(22)),
        )
        // ComposableRouteBuilder receives only the controller and an integer. Whatever it shows of
        // this destination is not given any view model here.
        val chatRoomContent = ComposableRouteBuilder(navController_, 4)
        builder.composable(
            "chat_room/{channelId}?messageId={messageId}",
            arguments = chatRoomArguments,
        ) { entry -> chatRoomContent(this, entry, currentComposer, 0) }
        // The profile screen gets the current theme and onThemeChanged, so a theme picked there is
        // reported back to the code that built this graph.
        val profileContent = MediaGridLambda(
            profileViewModel,
            authViewModel,
            appLockViewModel,
            themePreference,
            onThemeChanged,
            navController_,
        )
        builder.composable("profile") { entry -> profileContent(this, entry, currentComposer, 0) }
        val blockedUsersContent = ComposableRouteBuilder(navController_, 5)
        builder.composable("blocked_users") { entry -> blockedUsersContent(this, entry, currentComposer, 0) }
        val notificationSettingsContent = ComposableRouteBuilder(navController_, 6)
        builder.composable("notification_settings") { entry -> notificationSettingsContent(this, entry, currentComposer, 0) }
        // The consultation request screen uses the profile view model with integer 3.
        val consultationRequestContent = DetailScreenRoute(profileViewModel, navController_, 3)
        builder.composable("consultation_request") { entry -> consultationRequestContent(this, entry, currentComposer, 0) }
        // Admin panel
        val adminDashboardContent = ComposableRouteBuilder(navController_, 0)
        builder.composable("admin_dashboard") { entry -> adminDashboardContent(this, entry, currentComposer, 0) }
        // The admin routes reuse ComposableRouteBuilder with integers 0 to 3, while chat room,
        // blocked users and notification settings use 4, 5 and 6.
        val adminPostsContent = ComposableRouteBuilder(navController_, 1)
        builder.composable("admin_posts") { entry -> adminPostsContent(this, entry, currentComposer, 0) }
        val adminUsersContent = ComposableRouteBuilder(navController_, 2)
        builder.composable("admin_users") { entry -> adminUsersContent(this, entry, currentComposer, 0) }
        // NavigateAction kind 1 fills userId by navigating to admin_user_detail/<id>.
        val adminUserDetailArguments = AdminPanel.singletonList(navArgument("userId", NavigationCallbacks(6)))
        val adminUserDetailContent = ComposableRouteBuilder(navController_, 3)
        builder.composable(
            "admin_user_detail/{userId}",
            arguments = adminUserDetailArguments,
        ) { entry -> adminUserDetailContent(this, entry, currentComposer, 0) }
    }
}
