/*
 * Defines the app's navigation routes as singleton objects, each carrying its route string.
 * Parameterised screens keep a pattern with {placeholders} for registering the destination, and
 * their createRoute builds the concrete path to navigate to.
 */
package com.midedor.app.navigation

sealed class Screen(val route: String) {
    data object Login : Screen("login")
    data object Register : Screen("register")
    data object PendingVerification : Screen("pending_verification")
    data object Welcome : Screen("welcome")
    data object Feed : Screen("feed")
    data object ChatList : Screen("chat_list")
    data object Profile : Screen("profile")
    data object Settings : Screen("settings")
    data object NotificationSettings : Screen("notification_settings")
    data object PinSetup : Screen("pin_setup")
    data object PinLock : Screen("pin_lock")
    data object ConsultationRequest : Screen("consultation_request")
    data object BlockedUsers : Screen("blocked_users")
    data object AdminDashboard : Screen("admin_dashboard")
    data object AdminPosts : Screen("admin_posts")
    data object AdminUsers : Screen("admin_users")
    data object AdminUserDetail : Screen("admin_user_detail/{userId}") {
        fun createRoute(userId: String) = "admin_user_detail/$userId"
    }
    data object ChatRoom : Screen("chat_room/{channelId}?messageId={messageId}") {
        /**
         * A null or blank messageId drops the query part entirely, so ("abc", "") gives
         * "chat_room/abc" while ("abc", "m1") gives "chat_room/abc?messageId=m1".
         */
        fun createRoute(channelId: String, messageId: String? = null): String =
            if (messageId.isNullOrBlank()) "chat_room/$channelId" else "chat_room/$channelId?messageId=$messageId"
    }
    data object PostDetail : Screen("post_detail/{postId}") {
        fun createRoute(postId: String) = "post_detail/$postId"
    }
}
