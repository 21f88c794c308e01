/*
 * Stores two boolean switches in a private shared-preferences file. Each switch has a getter that
 * reads it and a setter that writes it. Both read false until a setter stores true.
 */
package com.midedor.app.viewmodel.chat.flag

import android.content.Context
import androidx.core.content.edit

object ChatFeatureFlags {
    private const val PREFS = "chat_feature_flags"
    private const val KEY_USE_LEGACY = "useLegacyChat"
    private const val KEY_USE_LEGACY_MEDIA_RETRY = "useLegacyMediaRetry"

    fun useLegacyChat(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return prefs.getBoolean(KEY_USE_LEGACY, false)
    }

    fun setUseLegacyChat(context: Context, value: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit {
                putBoolean(KEY_USE_LEGACY, value)
            }
    }

    fun useLegacyMediaRetry(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return prefs.getBoolean(KEY_USE_LEGACY_MEDIA_RETRY, false)
    }

    fun setUseLegacyMediaRetry(context: Context, value: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit {
                putBoolean(KEY_USE_LEGACY_MEDIA_RETRY, value)
            }
    }

}
