/*
 * Prefetch requests are deduplicated through pendingKeys and run one at a time on a single-thread
 * executor, and each task is handed the current listener. wipe tears this down under the object's
 * monitor. It releases the cache, clears cache, listener and pending keys, then deletes the cache
 * directory, so no new prefetch is queued until listener is assigned again.
 */
package app.media

import android.content.Context
import android.util.Log
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.DefaultLoadControl
import kotlinx.coroutines.sync.Mutex
import java.io.File
import java.util.Collections
import java.util.HashSet
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Holds the ExoPlayer video cache: background prefetching of cache keys, the load control
 * used for playback, and wiping of the cache directory.
 */
object VideoCacheManager {

    /**
     * This is 512 KiB, or 524288 bytes, requested for each prefetched key.
     */
    private const val PREFETCH_LENGTH_BYTES: Long = 512L * 1024
    private const val CACHE_DIR_NAME = "exoplayer_video_cache"

    @Volatile var cache: SimpleCache? = null
    @Volatile var listener: Y1.w_2? = null
    val lock = Mutex()
    val executor: ExecutorService = Executors.newSingleThreadExecutor(DaemonThreadFactory())
    val pendingKeys: MutableSet<String> =
        Collections.synchronizedSet(HashSet())

    @Volatile var lastWipeMs: Long = 0L

    fun cacheInBackground(cacheKey: String?) {
        if (cacheKey.isNullOrBlank()) return
        val sink = listener ?: return
        // add returns false for a key that is already queued, so repeats are dropped until the set
        // is cleared.
        if (!pendingKeys.add(cacheKey)) return
        executor.execute(
            CacheTask(
                key = cacheKey,
                lengthBytes = PREFETCH_LENGTH_BYTES,
                listener = sink
            )
        )
    }

    fun createLoadControl(): DefaultLoadControl = DefaultLoadControl.Builder()
        .setBufferDurationsMs(
            /* minBufferMs = */ 5000,
            /* maxBufferMs = */ 30000,
            /* bufferForPlaybackMs = */ 500,
            /* bufferForPlaybackAfterRebufferMs = */ 1000
        )
        .build()

    fun wipe(context: Context) {
        synchronized(this) {
            val c = cache
            // Failures in this release and in the later directory delete are only logged, so the
            // fields are still reset.
            try {
                c?.release()
            } catch (t: Exception) {
                Log.w("ExoCacheWipe", "release failed: ${t.message}")
            }
            cache = null
            listener = null
            pendingKeys.clear()
            try {
                val dir = File(context.applicationContext.cacheDir, CACHE_DIR_NAME)
                dir.deleteRecursively()
            } catch (t: Exception) {
                Log.w("ExoCacheWipe", "delete failed: ${t.message}")
            }
        }
    }

}
