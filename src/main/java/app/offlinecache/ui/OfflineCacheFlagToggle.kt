package app.offlinecache.ui

import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * Updates the offline cache flag state and persists it locally
 * (kind 0: feed, otherwise: profile).
 */
class OfflineCacheFlagToggle(
    private val context: Context,
    private val flagState: MutableState<Boolean>,
    private val kind: Int,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        // State changes first so the switch redraws at once; apply() then writes to preferences
        // asynchronously without blocking the click.
        flagState.value = enabled
        // Any kind other than 0, not only 1, maps to the profile key.
        val key = if (kind == 0) "offline_cache_feed" else "offline_cache_profile"
        context.getSharedPreferences("offline_cache_flags", 0).edit()
            .putBoolean(key, enabled).apply()
    }
}
