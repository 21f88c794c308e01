package com.midedor.app.monitoring

import android.content.SharedPreferences

/**
 * Debug-log switch, read on hot paths before a [DebugLog] entry is built.
 *
 * [MidedorApp][com.midedor.app.MidedorApp] binds [prefs] once at start and loads
 * [enabled] from the `debug_log_enabled` key.
 */
object DebugLogSettings {
    @Volatile
    var prefs: SharedPreferences? = null

    @Volatile
    var enabled: Boolean = false

    /** Reads the cached flag only, never the preferences file. */
    fun isEnabledFast(): Boolean = enabled
}
