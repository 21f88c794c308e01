package com.midedor.app.viewmodel

import android.content.Context
import android.util.Log
import com.midedor.app.media.ExoPlayerCacheHolder
import com.midedor.app.media.MediaBlobFileStore

/**
 * Wipes the disk-side media caches on logout. Each step's failure is
 * logged and does not stop the next step.
 */
internal class LogoutCacheWipe(private val context: Context) {
    /**
     * Only the blob wipe's result reaches the caller, so a success here says nothing about the
     * ExoPlayer step, whose failure is only logged.
     */
    operator fun invoke(): Result<Unit> {
        // 1) Release the cached ExoPlayer instances and clear the on-disk
        //    stream cache.
        runCatching { ExoPlayerCacheHolder.wipeAndRelease(context) }
            .onFailure { Log.w("AuthViewModel", "ExoPlayer cache wipe failed: ${it.message}") }

        // 2) Clear the stored media blob files; the outcome of this step
        //    is returned to the caller.
        val blobWipe = runCatching { MediaBlobFileStore.clearAll(context) }
        blobWipe.onFailure {
            Log.w("AuthViewModel", "media blob file wipe failed: ${it.message}")
        }
        return blobWipe
    }
}
