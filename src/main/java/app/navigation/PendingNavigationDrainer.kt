/*
 * Opens one queued route per call, oldest first. This happens only when the queue is non-empty,
 * the auth check has finished and the controller has a current destination. Otherwise it returns
 * and leaves the queue unchanged.
 */
package app.navigation

import androidx.navigation.NavController
import app.chat.AuthUiState
import app.model.ChatRoom
import app.model.FeedRoute
import app.model.NavRoute
import app.model.PostDetail
import app.notification.NavigationCallbacks

/**
 * Opens the oldest queued route once the auth check is complete and the navigation graph is set.
 */
suspend fun PendingNavigationDrainer(pendingNavigations: MutableList<NavRoute>, authState: AuthUiState, navController: NavController) {
    if (pendingNavigations.isEmpty()) return
    if (!authState.isAuthCheckComplete) return
    if (navController.currentDestination == null) return
    when (val next = pendingNavigations.removeAt(0)) {
        is ChatRoom -> { val route = "chat_room/${next.channelId}"
            val messageId = next.messageId
            // Example: channelId c1 with messageId m9 gives chat_room/c1?messageId=m9, and a null
            // or blank messageId gives chat_room/c1.
            navController.navigate(if (messageId != null && !messageId.isBlank()) "$route?messageId=$messageId" else route, NavigationCallbacks(0)) }
        is PostDetail -> navController.navigate("post_detail/${next.postId}", NavigationCallbacks(1))
        is FeedRoute -> navController.navigate("feed", NavigationCallbacks(2))
    }
}
