/*
 * Builds the encrypted SharedPreferences that TokenStorage loads lazily, with kind choosing the
 * action. Kind 0 opens the preferences with one retry, kind 1 builds a fresh AES256-GCM master key
 * and the encrypted preferences, and any other value wipes the backing preferences file. Kind 0
 * does its work by creating separate instances with kinds 1 and 2.
 */
package com.midedor.shared.data.storage

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class SecurePrefsProvider(
    private val owner: TokenStorage,
    private val kind: Int,
) : () -> Any? {

    override operator fun invoke(): Any? {
        return when (kind) {
            // Opens the encrypted preferences; on failure clears the stored file and tries once more
            0 -> {
                val getPrimary = SecurePrefsProvider(owner, 1)
                val clearPrefsFile = SecurePrefsProvider(owner, 2)
                var result: SharedPreferences? = null
                try {
                    // The cast holds because kind 1 returns the result of
                    // EncryptedSharedPreferences.create.
                    result = getPrimary.invoke() as SharedPreferences
                } catch (e: Exception) {
                    Log.w("TokenStorage", "EncryptedSharedPreferences failed, retrying with fresh MasterKey", e)

                    try {
                        // Clearing the file lets the second attempt start with none of the
                        // previously stored entries.
                        clearPrefsFile.invoke()
                        result = getPrimary.invoke() as SharedPreferences
                    } catch (e2: Exception) {
                        Log.e(
                            "TokenStorage",
                            "SECURITY: EncryptedSharedPreferences retry failed; failing closed. Tokens will NOT be persisted in plaintext.",
                            e2
                        )
                        // There is no unencrypted fallback, so any getPrefs caller sees this
                        // exception once both attempts have failed.
                        throw SecureStorageUnavailableException(
                            "Encrypted token storage is unavailable; refusing plaintext fallback.",
                            e2
                        )
                    }
                }
                result
            }
            1 -> {
                val appContext = owner.appContext
                val masterKey = MasterKey.Builder(appContext).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
                EncryptedSharedPreferences.create(
                    appContext,
                    "exampleapp_secure_prefs",
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                )
            }
            else -> {
                val context = owner.appContext
                // Opens the same file name through plain getSharedPreferences only to clear it,
                // and apply writes the change asynchronously.
                context.getSharedPreferences("exampleapp_secure_prefs", Context.MODE_PRIVATE).edit().clear().apply()
                // Gives this branch of the when a value, and kind 0 ignores it.
                Unit
            }
        }
    }
}
