package com.midedor.app.navigation

/**
 * The three primary destinations surfaced by the bottom navigation bar.
 */
enum class BottomTab(val route: String, val label: String) {
    /**
     * Routes reuse the Screen definitions instead of repeating the route strings.
     */
    FEED(Screen.Feed.route, "Лента"),
    CHATS(Screen.ChatList.route, "Чаты"),
    PROFILE(Screen.Profile.route, "Профиль"),
}
