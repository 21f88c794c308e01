package app.prefs

import android.content.Context

/**
 * Deletes the named SharedPreferences file through Context and returns the platform's result.
 */
fun Context.deletePreferences(name: String): Boolean {
    return deleteSharedPreferences(name)
}
