/*
 * Saves the UI scale choice by its enum name in the same shared preferences file as the theme
 * store, under its own key, with MEDIUM as the default.
 */
package com.midedor.app.ui.theme

import android.content.Context

object UIScalePreferenceStore {
    private const val PREF_NAME = "calm_speech_prefs"
    private const val KEY_SCALE = "ui_scale_preference"

    fun get(context: Context): UIScalePreference {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val name = prefs.getString(KEY_SCALE, UIScalePreference.MEDIUM.name) ?: UIScalePreference.MEDIUM.name
        return try {
            // An unknown stored name makes valueOf throw, and the catch returns MEDIUM.
            UIScalePreference.valueOf(name)
        } catch (e: Exception) {
            UIScalePreference.MEDIUM
        }
    }

    fun set(context: Context, pref: UIScalePreference) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit().putString(KEY_SCALE, pref.name).apply()
    }
}
