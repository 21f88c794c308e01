package com.midedor.app.security

import android.content.Context
import android.content.SharedPreferences

/**
 * Login hints kept between launches: whether this device has ever signed in, and the identifier
 * used last time. Cleared on logout.
 */
class AuthPreferences(context: Context) {
    val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    var hasEverLoggedIn: Boolean
        get() = prefs.getBoolean(KEY_HAS_EVER_LOGGED_IN, false)
        set(value) { prefs.edit().putBoolean(KEY_HAS_EVER_LOGGED_IN, value).apply() }

    var lastLoginIdentifier: String
        get() = prefs.getString(KEY_LAST_LOGIN_IDENTIFIER, "") ?: ""
        set(value) { prefs.edit().putString(KEY_LAST_LOGIN_IDENTIFIER, value).apply() }

    fun clear() {
        prefs.edit().remove(KEY_HAS_EVER_LOGGED_IN).remove(KEY_LAST_LOGIN_IDENTIFIER).apply()
    }

    private companion object {
        const val PREFS_NAME = "auth_prefs"
        const val KEY_HAS_EVER_LOGGED_IN = "has_ever_logged_in"
        const val KEY_LAST_LOGIN_IDENTIFIER = "last_login_identifier"
    }
}
