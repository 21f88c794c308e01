/*
 * Gives refreshTokenCoroutine five seconds, including any wait for the lock, and a timeout returns
 * false.
 */
package app.media

import android.util.Log
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun refreshWithTimeout(lastWipeMs: Long): Boolean =
    withTimeoutOrNull(5_000L) {
        refreshTokenCoroutine(lastWipeMs)
    } ?: run {
        Log.w("ExoTokenFactory", "refresh timed out after 5s — returning stale token")
        false
    }
