package app.prefs

import android.content.SharedPreferences

/**
 * Holds a SharedPreferences instance together with an optional set of keys.
 */
class PreferenceSnapshot(
    val prefs: SharedPreferences,
    val keys: Set<String>?
)
