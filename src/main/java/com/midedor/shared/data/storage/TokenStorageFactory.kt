package com.midedor.shared.data.storage

import android.content.Context

/**
 * Builds the Android [TokenStorage] (EncryptedSharedPreferences) from the app Context.
 */
class TokenStorageFactory(private val context: Context) {
    fun create(): TokenStorage = TokenStorage(context)
}
