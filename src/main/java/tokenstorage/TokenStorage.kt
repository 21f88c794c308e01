package tokenstorage

import android.content.Context
import android.content.SharedPreferences
import app.ui.login.LayoutUtils

class TokenStorage(context: Context) : TokenStorage2 {
    /**
     * The application context is kept so this object never holds a shorter-lived context.
     */
    val appContext: Context = context.applicationContext
    /**
     * Opened on first getPrefs(); if opening fails twice, that call throws
     * SecureStorageUnavailableException.
     */
    private val prefsLazy = LayoutUtils.createUnsafeLazy(SecurePrefsProvider(this, 0))

    override fun clear() {
        getPrefs().edit().clear().apply()
    }

    fun getPrefs(): SharedPreferences = prefsLazy.value as SharedPreferences

    /**
     * A null token removes the stored key.
     */
    override fun saveAccessToken(accessToken: String?) {
        getPrefs().edit().putString("access_token", accessToken).apply()
    }

    override fun saveRefreshToken(refreshToken: String?) {
        getPrefs().edit().putString("refresh_token", refreshToken).apply()
    }
}
