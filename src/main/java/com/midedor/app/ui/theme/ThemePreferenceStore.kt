/*
 * Saves the chosen theme by its enum name in private shared preferences and reads it back, with
 * SYSTEM as the result when nothing usable is stored.
 */
package com.midedor.app.ui.theme

import android.content.Context
import com.midedor.designsystem.ThemePreference

/**
 * SharedPreferences-backed store for the user's theme preference.
 */
object ThemePreferenceStore {
    private const val PREF_NAME = "calm_speech_prefs"
    private const val KEY_THEME = "theme_preference"

    fun get(context: Context): ThemePreference {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // The elvis operator covers a null return from getString.
        val name = prefs.getString(KEY_THEME, ThemePreference.SYSTEM.name) ?: ThemePreference.SYSTEM.name
        return try {
            // valueOf throws when the stored name matches no constant, and the catch then returns
            // SYSTEM.
            ThemePreference.valueOf(name)
        } catch (e: Exception) {
            ThemePreference.SYSTEM
        }
    }

    fun set(
        context: Context,
        pref: ThemePreference,
    ) {
        // apply writes in the background, so this call does not wait for the write to finish.
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_THEME, pref.name)
            .apply()
    }
}
