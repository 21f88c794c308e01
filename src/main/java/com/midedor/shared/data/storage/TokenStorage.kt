/*
 * Saves and reads the access token, refresh token and user id as strings in encrypted preferences,
 * which SecurePrefsProvider kind 0 opens on first use. Every method goes through getPrefs, so the
 * first call can throw SecureStorageUnavailableException.
 */
package com.midedor.shared.data.storage

import android.content.Context
import android.content.SharedPreferences

class TokenStorage(context: Context) {
    val appContext: Context = context.applicationContext
    /**
     * NONE adds no synchronization, so the first access is expected to come from a single thread.
     */
    private val prefsLazy = lazy(LazyThreadSafetyMode.NONE, SecurePrefsProvider(this, 0))

    fun clearAll() {
        getPrefs().edit().clear().apply()
    }

    fun getPrefs(): SharedPreferences = prefsLazy.value as SharedPreferences

    fun saveAccessToken(accessToken: String?) {
        // Passing null removes the key, because SharedPreferences putString treats null as a
        // removal.
        getPrefs().edit().putString("access_token", accessToken).apply()
    }

    fun saveRefreshToken(refreshToken: String?) {
        getPrefs().edit().putString("refresh_token", refreshToken).apply()
    }

    fun saveUserId(userId: String?) {
        getPrefs().edit().putString("user_id", userId).apply()
    }

    fun getAccessToken(): String? = getPrefs().getString("access_token", null)

    fun getRefreshToken(): String? = getPrefs().getString("refresh_token", null)

    fun getUserId(): String? = getPrefs().getString("user_id", null)
}
