/*
 * Builds the app's root Compose tree and the navigation between its screens. AppRouter reads the
 * stored theme and UI-scale choices into state that descendants share through composition locals,
 * then hands off to AppRouterContent. AppRouterContent wires the injected socket, version check
 * and network monitor to the shared view models, and uses the auth state to decide what runs: a
 * skeleton list until the session check ends, then the NavHost from AppNavHost, and session work
 * once signed in. Push and deep-link routes wait in one queue, which is emptied one route at a
 * time. The overlays are composed after the scaffold so that they draw above it.
 */
package com.midedor.app

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.midedor.app.feature.admin.ui.AdminDashboardScreen
import com.midedor.app.feature.admin.ui.AdminPostsScreen
import com.midedor.app.feature.admin.ui.AdminUserDetailScreen
import com.midedor.app.feature.admin.ui.AdminUsersScreen
import com.midedor.app.feature.auth.AuthRoute
import com.midedor.app.feature.auth.ui.LoginScreen
import com.midedor.app.feature.auth.ui.PendingCredentialsDialog
import com.midedor.app.feature.auth.ui.PendingVerificationScreen
import com.midedor.app.feature.auth.ui.PinLockScreen
import com.midedor.app.feature.auth.ui.PinSetupScreen
import com.midedor.app.feature.auth.ui.RegisterScreen
import com.midedor.app.feature.version.ForceUpdateDialog
import com.midedor.app.feature.version.MinVersionCheck
import com.midedor.app.feature.version.UpdateAvailableBanner
import com.midedor.app.feature.version.UpdateAvailablePopupColumnContent
import com.midedor.app.feature.version.UpdateRequirement
import com.midedor.app.media.ExoPlayerCacheHolder
import com.midedor.app.navigation.BottomTabBar
import com.midedor.app.navigation.LifecycleObserverDisposable
import com.midedor.app.navigation.PendingDeepLinkCollector
import com.midedor.app.navigation.Screen
import com.midedor.app.navigation.WebSocketEventHandler
import com.midedor.app.navigation.checkMinVersion
import com.midedor.app.navigation.components.InAppNotification
import com.midedor.app.navigation.graphs.feedNavGraph
import com.midedor.app.navigation.graphs.profileNavGraph
import com.midedor.app.network.NetworkMonitor
import com.midedor.app.monitoring.ConnectionStatus
import com.midedor.app.notification.push.PushTokenRegistration
import com.midedor.app.ui.chat.ChatListScreen
import com.midedor.app.ui.chat.ChatRoute
import com.midedor.app.ui.components.OfflineBanner
import com.midedor.app.ui.components.SkeletonMessageList
import com.midedor.app.ui.debug.DebugLogOverlay
import com.midedor.app.ui.onboarding.SpecialCategoryConsentDialog
import com.midedor.app.ui.theme.CalmSpeechTheme
import com.midedor.app.ui.theme.LocalThemePreference
import com.midedor.app.ui.theme.LocalUIScalePreference
import com.midedor.app.ui.theme.ThemePreferenceStore
import com.midedor.app.ui.theme.UIScalePreferenceStore
import com.midedor.app.viewmodel.AdminViewModel
import com.midedor.app.viewmodel.AppLockViewModel
import com.midedor.app.viewmodel.AuthViewModel
import com.midedor.app.viewmodel.ChatListViewModel
import com.midedor.app.viewmodel.ChatRoomViewModel
import com.midedor.app.viewmodel.FeedViewModel
import com.midedor.app.viewmodel.ProfileViewModel
import com.midedor.designsystem.ShapeTokens
import com.midedor.designsystem.ThemePreference
import com.midedor.shared.data.websocket.WebSocketManager
import com.google.firebase.messaging.FirebaseMessaging
import com.midedor.shared.domain.model.UserRole
import app.chat.NetworkRecoveryHandler
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import org.koin.androidx.compose.koinViewModel
import org.koin.compose.koinInject

/** Routes that show the bottom tab bar; every other route, and a null route, hides it. */
private val bottomBarRoutes = listOf(Screen.Feed.route, Screen.ChatList.route, Screen.Profile.route)

/**
 * The SharedPreferences file and key that hold the time, in epoch milliseconds, when the
 * recommended-update popup was last answered.
 */
private const val UPDATE_PROMPT_PREFS = "update_prompt_prefs"
private const val UPDATE_PROMPT_KEY = "lastUpdatePromptAt"

/**
 * Root composable set by MainActivity: theme, the navigation host over [Screen]'s routes, the
 * bottom tabs, and the overlays drawn above every screen (in-app message banner, pending
 * credentials, special-category consent, PIN lock, update notices).
 *
 * [pushRoute] is the route parsed from the intent that started the activity; routes of later
 * intents arrive through [MainActivity.pendingRoutes].
 */
@Composable
fun AppRouter(pushRoute: NotificationNavigation?) {
    val appContext = LocalContext.current.applicationContext
    // The store is read only on the first composition; after that, changes go through this state,
    // so CalmSpeechTheme recomposes at once.
    val themePreference = remember { mutableStateOf(ThemePreferenceStore.get(appContext)) }
    val uiScalePreference = remember { mutableStateOf(UIScalePreferenceStore.get(appContext)) }
    // The MutableState objects themselves are provided, not their values, so screens further down
    // can both read and replace the preference.
    CompositionLocalProvider(
        LocalThemePreference provides themePreference,
        LocalUIScalePreference provides uiScalePreference,
    ) {
        CalmSpeechTheme(themePreference = themePreference.value) {
            // A theme change updates the state first, for an immediate recomposition, and then
            // persists the choice through ThemePreferenceStore.
            AppRouterContent(
                pushRoute = pushRoute,
                themePreference = themePreference.value,
                onThemeChanged = { pref ->
                    themePreference.value = pref
                    ThemePreferenceStore.set(appContext, pref)
                },
            )
        }
    }
}

@Composable
private fun AppRouterContent(
    pushRoute: NotificationNavigation?,
    themePreference: ThemePreference,
    onThemeChanged: (ThemePreference) -> Unit,
) {
    val context = LocalContext.current
    val appContext = context.applicationContext
    val colors = CalmSpeechTheme.colors
    val navController = rememberNavController()
    // Back stack state: every navigation recomposes this function and restarts the effects keyed
    // on the route or the entry.
    val currentEntry by navController.currentBackStackEntryAsState()
    val currentRoute = currentEntry?.destination?.route

    val webSocketManager = koinInject<WebSocketManager>()
    val minVersionCheck = koinInject<MinVersionCheck>()
    val networkMonitor = koinInject<NetworkMonitor>()

    // These view models are obtained above the NavHost, so their owner is not a back stack entry;
    // every destination in AppNavHost receives the same instances.
    val authViewModel = koinViewModel<AuthViewModel>()
    val feedViewModel = koinViewModel<FeedViewModel>()
    val chatListViewModel = koinViewModel<ChatListViewModel>()
    val profileViewModel = koinViewModel<ProfileViewModel>()
    val appLockViewModel = koinViewModel<AppLockViewModel>()

    val authState = authViewModel.uiState
    val isLoggedIn = authState.isLoggedIn

    // The splash screen stays up until the first auth check has finished.
    LaunchedEffect(authState.isAuthCheckComplete) {
        // MainActivity.created is only ever set to true here, so once the splash ends it stays
        // ended.
        if (authState.isAuthCheckComplete) MainActivity.created.set(true)
    }

    // ---- In-app banner for messages in channels other than the open one ----
    val inAppNotification = remember { mutableStateOf<InAppNotification?>(null) }
    // Only the chat room destination carries an open channel id.
    val openChannelId = if (currentRoute == Screen.ChatRoom.route) {
        // The lookup is null-safe: a chat room entry without arguments gives null, which counts as
        // no open room.
        currentEntry?.arguments?.getString("channelId")
    } else {
        null
    }
    // rememberUpdatedState lets the long-running collector below read the current open channel
    // without being restarted on each route change.
    val openChannelState = rememberUpdatedState(openChannelId)
    // Its keys are the injected instances, so this collection lasts for the whole composition and
    // sign-in changes do not restart it. The handler gets the live open-channel state and the
    // banner state.
    LaunchedEffect(authViewModel, webSocketManager) {
        webSocketManager.events.collect(
            WebSocketEventHandler(openChannelState, authViewModel, appContext, inAppNotification)
        )
    }
    // A banner clears itself after 4 s; a newer one restarts the wait.
    LaunchedEffect(inAppNotification.value) {
        // Setting the value to null below changes the key once more; that run finds null and does
        // nothing.
        if (inAppNotification.value != null) {
            delay(4_000L)
            inAppNotification.value = null
        }
    }

    // ---- Screenshots are blocked for a signed-in user unless the server allows them ----
    SecureWindowEffect(secure = isLoggedIn && !authState.screenshotsAllowed)

    // ---- Session-bound work once signed in ----
    LaunchedEffect(isLoggedIn) {
        // This runs on every change of isLoggedIn from false to true, including the first
        // composition when a session already exists.
        if (isLoggedIn) {
            webSocketManager.connect()
            requestPushToken(appContext)
            // These view models are made before sign-in and logout releases the video cache:
            // each takes up the account signed in now.
            chatListViewModel.onSignedIn()
            feedViewModel.loadFeed()
            ExoPlayerCacheHolder.init(appContext)
        }
    }
    // The network back (NetworkMonitor): the list refreshes and the socket redials at once.
    LaunchedEffect(isLoggedIn) {
        // drop(1) skips the first value the flow emits, so only later changes in connectivity
        // reach the recovery handler. The collection is cancelled when isLoggedIn changes, because
        // the effect restarts.
        @Suppress("UNCHECKED_CAST")
        if (isLoggedIn) networkMonitor.isOnline().drop(1).onEach(NetworkRecoveryHandler(chatListViewModel, null) as suspend (Boolean) -> Unit).collect()
    }
    // What "Сбросить" on the server banner fetches again: the open screen.
    LaunchedEffect(currentRoute) {
        // This is a global hook, replaced on every route change; any other route sets it to null,
        // so there is nothing to fetch again.
        ConnectionStatus.screenRevalidate = when (currentRoute) {
            Screen.ChatList.route -> suspend { chatListViewModel.revalidateFromScreen() }
            Screen.Feed.route -> suspend { feedViewModel.loadFeed() }
            else -> null
        }
    }
    // A user who becomes signed in while on a pre-login route goes to the chat list. Keyed on the
    // sign-in state only: logout clears it asynchronously, so a key on the route would send a
    // user who just signed out to the welcome screen back to the chat list.
    LaunchedEffect(isLoggedIn) {
        // popUpTo(0) with inclusive clears the whole back stack, so back cannot return to the
        // pre-login screen.
        if (isLoggedIn && (currentRoute == Screen.PendingVerification.route || currentRoute == Screen.Welcome.route)) {
            navController.navigate(Screen.ChatList.route) {
                popUpTo(0) { inclusive = true }
            }
        }
    }

    // ---- Foreground / background ----
    val lifecycleOwner = LocalLifecycleOwner.current
    // The scope is tied to this composition, so a version check started on resume is cancelled if
    // the router leaves composition.
    val effectScope = rememberCoroutineScope()
    DisposableEffect(lifecycleOwner) {
        // Only ON_RESUME acts; every other lifecycle event is ignored.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // With a PIN set, the lock screen is shown on every return to the foreground.
                appLockViewModel.checkLockOnResume()
                authViewModel.refreshProfileIfAuthenticated()
                // Not awaited, so resume handling finishes first.
                effectScope.launch { checkMinVersion(minVersionCheck) }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The observer is registered just above and is returned here, as this effect's dispose
        // result, together with its owner.
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }

    // ---- Push and deep-link routes, opened oldest first once the graph can take them ----
    val pendingRoutes = remember { mutableStateListOf<NotificationNavigation>() }
    LaunchedEffect(pushRoute) {
        // A new non-null value is appended once. Recomposing with the same value does not add it
        // again, because the effect reruns only when its key changes.
        if (pushRoute != null) pendingRoutes.add(pushRoute)
    }
    LaunchedEffect(isLoggedIn) {
        // Later routes from MainActivity are collected only while signed in.
        // PendingDeepLinkCollector receives this same list, so both sources feed one queue.
        if (isLoggedIn) MainActivity.pendingRoutes.collect(PendingDeepLinkCollector(pendingRoutes))
    }
    // The size key makes each removal restart the effect for the next route. The entry key makes
    // routes wait until a destination exists. Example: with two routes queued, removeAt(0) drops
    // the size from 2 to 1, the effect restarts, and the second route opens after the first
    // navigation.
    LaunchedEffect(pendingRoutes.size, authState.isAuthCheckComplete, currentEntry) {
        if (pendingRoutes.isEmpty() || !authState.isAuthCheckComplete) return@LaunchedEffect
        // currentDestination stays null until the NavHost has set its graph, and the NavHost is
        // built only after the auth check.
        if (navController.currentDestination == null) return@LaunchedEffect
        when (val next = pendingRoutes.removeAt(0)) {
            is NotificationNavigation.ChatRoom ->
                navController.navigate(Screen.ChatRoom.createRoute(next.channelId, next.messageId))
            is NotificationNavigation.PostDetail ->
                navController.navigate(Screen.PostDetail.createRoute(next.postId))
            // Feed is a single object, so it is matched by equality rather than by type.
            NotificationNavigation.Feed -> navController.navigate(Screen.Feed.route)
        }
    }

    // ---- Update notices ----
    val requirement by minVersionCheck.requirement.collectAsState()
    // This state is local to the composition: after a relaunch the popup starts hidden until the
    // effect below works it out again from the stored time.
    val promptVisible = remember { mutableStateOf(false) }
    // Example: if the popup was answered at time T, it shows again only once now − T ≥ 86,400,000
    // ms. A missing key reads as 0, so the first recommendation shows at once.
    LaunchedEffect(requirement) {
        // A recommended update is offered at most once a day.
        promptVisible.value = requirement is UpdateRequirement.RecommendedUpdate &&
            System.currentTimeMillis() - updatePromptPrefs(appContext).getLong(UPDATE_PROMPT_KEY, 0L) >= 24L * 60 * 60 * 1000
    }
    // The soft banner's dismissal is kept only in remembered state; unlike the popup, it is not
    // limited to once a day.
    var bannerDismissed by remember { mutableStateOf(false) }

    // The children of a Box draw in order, so the debug overlay, the message banner and the
    // soft-update banner sit above the scaffold.
    Box(modifier = Modifier.fillMaxSize()) {
        Scaffold(
            bottomBar = {
                if (currentRoute in bottomBarRoutes) {
                    BottomTabBar(
                        currentRoute = currentRoute,
                        onTabSelected = { tab ->
                            navController.navigate(tab.route) {
                                // Switching tabs pops back to the graph's start and saves the
                                // state of the tab being left. Selecting the same tab again does
                                // not stack a second copy, and the target tab's saved stack is
                                // restored.
                                popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                                launchSingleTop = true
                                restoreState = true
                            }
                        },
                    )
                }
            },
            containerColor = colors.background,
        ) { innerPadding ->
            Column(modifier = Modifier.padding(innerPadding).fillMaxSize()) {
                // Part of the column, so it pushes the content down rather than covering it.
                OfflineBanner(networkMonitor, enabled = true)
                // The NavHost is built only after the auth check finishes, so its start
                // destination reflects the real session state.
                if (!authState.isAuthCheckComplete) {
                    // Five placeholder rows fill the space while the session check runs.
                    SkeletonMessageList(itemCount = 5, modifier = Modifier.weight(1f).fillMaxWidth())
                } else {
                    // Signed-in takes priority over pending; when neither flag is set, the welcome
                    // screen is the start.
                    val startRoute = when {
                        authState.isLoggedIn -> Screen.ChatList.route
                        authState.isPending -> Screen.PendingVerification.route
                        else -> Screen.Welcome.route
                    }
                    AppNavHost(
                        navController = navController,
                        startRoute = startRoute,
                        authViewModel = authViewModel,
                        appLockViewModel = appLockViewModel,
                        feedViewModel = feedViewModel,
                        chatListViewModel = chatListViewModel,
                        profileViewModel = profileViewModel,
                        themePreference = themePreference,
                        onThemeChanged = onThemeChanged,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }

        // Without a loaded user, the overlay is given USER as the role.
        DebugLogOverlay(userRole = authState.user?.role ?: UserRole.USER)

        // The banner slides in from above by its own height while fading in, and leaves the same
        // way.
        AnimatedVisibility(
            visible = inAppNotification.value != null,
            modifier = Modifier.align(Alignment.TopCenter),
            enter = slideInVertically { -it } + fadeIn(),
            exit = slideOutVertically { -it } + fadeOut(),
        ) {
            // This reads the current value; a null value draws nothing.
            inAppNotification.value?.let { notification ->
                InAppNotificationBanner(
                    notification = notification,
                    onClick = {
                        // Cleared before navigating, so the banner does not stay over the room.
                        inAppNotification.value = null
                        navController.navigate(Screen.ChatRoom.createRoute(notification.channelId))
                    },
                )
            }
        }

        // The explicit cast is needed because requirement is a delegated property, which Kotlin
        // does not smart-cast.
        if (requirement is UpdateRequirement.Soft && !bannerDismissed) {
            UpdateAvailableBanner(
                recommended = (requirement as UpdateRequirement.Soft).recommended,
                onOpenPlayStore = { openPlayStore(appContext) },
                onDismiss = { bannerDismissed = true },
                modifier = Modifier.align(Alignment.TopCenter).fillMaxWidth(),
            )
        }
    }

    // The dialog shows while the auth state holds credentials. Login acknowledges them in the view
    // model before opening the login screen.
    authState.pendingCredentials?.let { credentials ->
        PendingCredentialsDialog(
            credentials = credentials,
            onLogin = {
                authViewModel.acknowledgeCredentials()
                navController.navigate(Screen.Login.route)
            },
            onDismiss = { authViewModel.dismissCredentials() },
        )
    }

    if (authState.needsSpecialCategoryConsent) {
        // Declining the consent logs the user out and resets the back stack to the welcome screen.
        SpecialCategoryConsentDialog(
            onAccept = { authViewModel.grantSpecialCategoryConsent() },
            onDecline = {
                authViewModel.logout(context)
                navController.navigate(Screen.Welcome.route) {
                    popUpTo(0) { inclusive = true }
                }
            },
        )
    }

    // The lock is composed after the Box so it covers all the app content. onUnlocked is empty;
    // the lock goes away when isLocked in the view model state turns false.
    if (appLockViewModel.uiState.isLocked) {
        Box(modifier = Modifier.fillMaxSize()) {
            PinLockScreen(appLockViewModel = appLockViewModel, onUnlocked = {})
        }
    }

    // The value is copied into a local val so the branches can smart-cast it. ForceUpdateDialog is
    // given no dismiss action.
    when (val notice = requirement) {
        is UpdateRequirement.HardBlock ->
            ForceUpdateDialog(recommended = notice.recommended, onOpenPlayStore = { openPlayStore(appContext) })
        is UpdateRequirement.RecommendedUpdate -> if (promptVisible.value) {
            // Both answers record the time, so opening the store also counts toward the once-a-day
            // limit.
            UpdateAvailablePopup(
                recommended = notice.recommended,
                onOpenPlayStore = {
                    rememberUpdatePrompt(appContext, promptVisible)
                    openPlayStore(appContext)
                },
                onDismiss = { rememberUpdatePrompt(appContext, promptVisible) },
            )
        }
        else -> Unit
    }
}

@Composable
private fun AppNavHost(
    navController: NavHostController,
    startRoute: String,
    authViewModel: AuthViewModel,
    appLockViewModel: AppLockViewModel,
    feedViewModel: FeedViewModel,
    chatListViewModel: ChatListViewModel,
    profileViewModel: ProfileViewModel,
    themePreference: ThemePreference,
    onThemeChanged: (ThemePreference) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Every destination shares the view models passed in, except the chat room and admin screens.
    // Those call koinViewModel inside their own entry, so each back stack entry gets its own
    // instance.
    NavHost(navController = navController, startDestination = startRoute, modifier = modifier) {
        composable(Screen.Welcome.route) {
            // Guest mode is entered in the view model before the app navigates to the feed.
            AuthRoute(
                authViewModel = authViewModel,
                onLoginClick = { navController.navigate(Screen.Login.route) },
                onRegisterClick = { navController.navigate(Screen.Register.route) },
                onGuestClick = {
                    authViewModel.continueAsGuest()
                    navController.navigate(Screen.Feed.route)
                },
            )
        }
        composable(Screen.Login.route) {
            LoginScreen(
                authViewModel = authViewModel,
                onBackClick = { navController.popBackStack() },
                onLoginSuccess = {
                    navController.navigate(Screen.ChatList.route) {
                        popUpTo(0) { inclusive = true }
                    }
                },
                onPending = {
                    navController.navigate(Screen.PendingVerification.route) {
                        popUpTo(0) { inclusive = true }
                    }
                },
            )
        }
        composable(Screen.Register.route) {
            // After registration the account is pending, so the user goes to the verification
            // screen with the back stack cleared.
            RegisterScreen(
                authViewModel = authViewModel,
                onBackClick = { navController.popBackStack() },
                onRegisterSuccess = {
                    navController.navigate(Screen.PendingVerification.route) {
                        popUpTo(0) { inclusive = true }
                    }
                },
            )
        }
        composable(Screen.PendingVerification.route) {
            // Logout is started first, and then the back stack is reset to the welcome screen.
            PendingVerificationScreen(
                authViewModel = authViewModel,
                onViewFeed = { navController.navigate(Screen.Feed.route) },
                onLogout = {
                    authViewModel.logout(context)
                    navController.navigate(Screen.Welcome.route) {
                        popUpTo(0) { inclusive = true }
                    }
                },
            )
        }
        composable(Screen.PinSetup.route) {
            // Both finishing and going back simply return to the screen that opened PIN setup.
            PinSetupScreen(
                appLockViewModel = appLockViewModel,
                onComplete = { navController.popBackStack() },
                onBack = { navController.popBackStack() },
            )
        }
        // The feed and profile destinations are added to this same NavHost by helper graph
        // builders.
        feedNavGraph(navController, feedViewModel, authViewModel)
        composable(Screen.ChatList.route) {
            ChatListScreen(
                chatListViewModel = chatListViewModel,
                authViewModel = authViewModel,
                onChannelClick = { channelId -> navController.navigate(Screen.ChatRoom.createRoute(channelId)) },
            )
        }
        // messageId is optional with a null default, while channelId is required by the route.
        composable(
            route = Screen.ChatRoom.route,
            arguments = listOf(
                navArgument("channelId") { type = NavType.StringType },
                navArgument("messageId") {
                    type = NavType.StringType
                    nullable = true
                    defaultValue = null
                },
            ),
        ) { backStackEntry ->
            val channelId = backStackEntry.arguments?.getString("channelId") ?: ""
            // Only push and deep-link routes pass a messageId through createRoute; taps in the
            // list and on the banner pass the channel alone.
            val messageId = backStackEntry.arguments?.getString("messageId")
            // ChatRoomViewModel is scoped to this back stack entry, so each room opened gets a new
            // instance.
            ChatRoute(
                channelId = channelId,
                chatRoomViewModel = koinViewModel<ChatRoomViewModel>(),
                onBackClick = { navController.popBackStack() },
                onNavigateToPost = { postId -> navController.navigate(Screen.PostDetail.createRoute(postId)) },
                scrollToMessageId = messageId,
            )
        }
        // The profile graph also receives the theme and its change callback, so the theme can be
        // changed from there.
        profileNavGraph(navController, profileViewModel, authViewModel, appLockViewModel, themePreference, onThemeChanged)
        // The dashboard, list, posts and detail screens each call koinViewModel in their own
        // entry, so they do not share one AdminViewModel instance.
        composable(Screen.AdminDashboard.route) {
            AdminDashboardScreen(
                adminViewModel = koinViewModel<AdminViewModel>(),
                onBackClick = { navController.popBackStack() },
                onOpenUsers = { navController.navigate(Screen.AdminUsers.route) },
                onOpenPosts = { navController.navigate(Screen.AdminPosts.route) },
            )
        }
        composable(Screen.AdminPosts.route) {
            AdminPostsScreen(
                adminViewModel = koinViewModel<AdminViewModel>(),
                onBackClick = { navController.popBackStack() },
            )
        }
        composable(Screen.AdminUsers.route) {
            AdminUsersScreen(
                adminViewModel = koinViewModel<AdminViewModel>(),
                onBackClick = { navController.popBackStack() },
                onUserClick = { userId -> navController.navigate(Screen.AdminUserDetail.createRoute(userId)) },
            )
        }
        // userId is a required path argument; if it is absent, the screen gets an empty string.
        composable(
            route = Screen.AdminUserDetail.route,
            arguments = listOf(navArgument("userId") { type = NavType.StringType }),
        ) { backStackEntry ->
            AdminUserDetailScreen(
                userId = backStackEntry.arguments?.getString("userId") ?: "",
                adminViewModel = koinViewModel<AdminViewModel>(),
                onBackClick = { navController.popBackStack() },
            )
        }
    }
}

/** Top banner for a message in another channel; a tap opens that channel. */
@Composable
private fun InAppNotificationBanner(notification: InAppNotification, onClick: () -> Unit) {
    val colors = CalmSpeechTheme.colors
    // statusBarsPadding keeps the card below the status bar, because the banner overlays the top
    // of the scaffold.
    Card(
        modifier = Modifier
            .statusBarsPadding()
            .padding(horizontal = 12.dp, vertical = 8.dp)
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = ShapeTokens.Card,
        colors = CardDefaults.cardColors(containerColor = colors.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 8.dp),
    ) {
        Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
            // The sender takes one line and the preview up to two; both are cut with an ellipsis.
            Text(
                text = notification.senderName,
                color = colors.textPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(2.dp))
            Text(
                text = notification.messagePreview,
                color = colors.textSecondary,
                fontSize = 13.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/** The "update available" popup: the version module's content in a dismissable card dialog. */
@Composable
private fun UpdateAvailablePopup(recommended: String, onOpenPlayStore: () -> Unit, onDismiss: () -> Unit) {
    val colors = CalmSpeechTheme.colors
    // A tap outside or the back button calls onDismiss, which records the answer just as the
    // dismiss button does.
    Dialog(onDismissRequest = onDismiss) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = ShapeTokens.Card,
            colors = CardDefaults.cardColors(containerColor = colors.surface),
            elevation = CardDefaults.cardElevation(defaultElevation = 8.dp),
        ) {
            UpdateAvailablePopupColumnContent(colors, recommended, onOpenPlayStore, onDismiss)
        }
    }
}

/** Sets FLAG_SECURE on the activity window while [secure] holds, and clears it otherwise. */
@Composable
private fun SecureWindowEffect(secure: Boolean) {
    val context = LocalContext.current
    // Each change of secure reruns the effect, which either sets or clears the flag; the dispose
    // step is empty.
    DisposableEffect(secure) {
        // A context that is not a ComponentActivity has no window to flag.
        val window = (context as? ComponentActivity)?.window
        if (secure) {
            // setFlags with the same value as both flag and mask turns FLAG_SECURE on and leaves
            // the other window flags as they are.
            window?.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        } else {
            window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
        onDispose { }
    }
}

/** Asks FCM for this install's token and queues its upload; a missing Firebase setup is logged. */
private fun requestPushToken(context: Context) {
    try {
        // The token arrives asynchronously on the listener; a failed task or a null result uploads
        // nothing.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                task.result?.let { token -> PushTokenRegistration.uploadPushToken(context, token) }
            }
        }
    } catch (error: Exception) {
        // Only errors thrown synchronously are caught here; a failed task ends inside the listener
        // without an exception.
        Log.e("AppRouter", "Error requesting FCM token", error)
    }
}

/**
 * One MODE_PRIVATE file is read by the once-a-day check and written by rememberUpdatePrompt.
 */
private fun updatePromptPrefs(context: Context) =
    context.getSharedPreferences(UPDATE_PROMPT_PREFS, Context.MODE_PRIVATE)

/** Hides the update prompt and records when it was answered, so it waits a day to come back. */
private fun rememberUpdatePrompt(context: Context, promptVisible: MutableState<Boolean>) {
    // apply writes to disk asynchronously, but the in-memory preferences already hold the new
    // time, so a later check in the same process sees it.
    updatePromptPrefs(context).edit().putLong(UPDATE_PROMPT_KEY, System.currentTimeMillis()).apply()
    promptVisible.value = false
}

/** Opens the store page of this app, in a browser when no store app is installed. */
private fun openPlayStore(context: Context) {
    val packageName = context.packageName
    // The market: URI opens the store app. If no app handles it, ActivityNotFoundException leads
    // to the web URL instead. FLAG_ACTIVITY_NEW_TASK is added because the callers pass the
    // application context.
    try {
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    } catch (e: ActivityNotFoundException) {
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}
