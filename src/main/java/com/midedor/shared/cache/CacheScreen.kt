/*
 * Screen identifiers whose wire strings fill the screen label of cache telemetry events.
 */
package com.midedor.shared.cache

enum class CacheScreen(val wire: String) {
    FEED("feed"),
    CHAT_LIST("chatlist"),
    CHAT_ROOM("chatroom"),
    PROFILE("profile"),
}
