/*
 * Runs the media resign call with a 5000 ms limit, returning null and logging a warning when it
 * yields no result.
 */
package app.media

import android.util.Log
import kotlinx.coroutines.withTimeoutOrNull

class ResignMediaJob(private val mediaPath: String) {

    suspend fun run(): String? {
        val result = withTimeoutOrNull(TIMEOUT_MS) {
            MediaResignCoroutine.invoke(mediaPath)
        }

        if (result == null) {
            Log.w("ExoResign", "resignMedia timed out after 5s")
        }

        return result
    }

    private companion object {
        private const val TIMEOUT_MS = 5000L
    }
}
