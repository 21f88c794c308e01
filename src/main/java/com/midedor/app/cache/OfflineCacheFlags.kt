/*
 * Exposes four offline-cache switches as properties that read SharedPreferences on every access,
 * so a value written by any setter, including the string-keyed one, is seen on the next read.
 */
package com.midedor.app.cache

import android.content.Context
import android.content.SharedPreferences

/**
 * Per-feature flags for the offline cache layer, backed by SharedPreferences.
 * Every flag defaults to enabled.
 */
class OfflineCacheFlags(context: Context) {

    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    var feed: Boolean
        get() = prefs.getBoolean(FEED, true)
        set(value) { prefs.edit().putBoolean(FEED, value).apply() }

    var chatList: Boolean
        get() = prefs.getBoolean(CHAT_LIST, true)
        set(value) { prefs.edit().putBoolean(CHAT_LIST, value).apply() }

    var chatRoom: Boolean
        get() = prefs.getBoolean(CHAT_ROOM, true)
        set(value) { prefs.edit().putBoolean(CHAT_ROOM, value).apply() }

    var profile: Boolean
        get() = prefs.getBoolean(PROFILE, true)
        set(value) { prefs.edit().putBoolean(PROFILE, value).apply() }

    /** Generic setter for a flag by its string key. */
    fun set(key: String, value: Boolean) {
        // Accepts any key, but only the four constants below are read back by the properties;
        // apply() updates the in-memory value at once and writes to disk asynchronously.
        prefs.edit().putBoolean(key, value).apply()
    }

    companion object {
        const val PREFS = "offline_cache_flags"
        const val FEED = "offline_cache_feed"
        const val CHAT_LIST = "offline_cache_chatlist"
        const val CHAT_ROOM = "offline_cache_chatroom"
        const val PROFILE = "offline_cache_profile"
    }
}
