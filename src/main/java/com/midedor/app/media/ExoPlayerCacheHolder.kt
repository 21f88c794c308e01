package com.midedor.app.media

import android.content.Context
import android.util.Log

import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheWriter
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.LoadControl

import com.midedor.app.notification.push.PushTokenRegistration

import java.io.File

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.withLock

/**
 * App-wide ExoPlayer disk cache for videos.
 *
 * Single instance bound to .cacheDir/exoplayer_video_cache. LRU evictor
 * caps the cache at [CACHE_MAX_BYTES] (100 MB). The SimpleCache is
 * initialized lazily the first time init() is called.
 *
 * Tile-warming via [prefetch] fetches just the first ~500 KB of upcoming
 * videos into the cache.
 *
 * [lowLatencyLoadControl] provides smaller buffer targets for short clips.
 */
object ExoPlayerCacheHolder {

    private const val CACHE_DIR_NAME = "exoplayer_video_cache"
    private const val CACHE_MAX_BYTES = 100L * 1024 * 1024 // 100 MB

    @Volatile private var cacheInstance: SimpleCache? = null
    @Volatile private var cacheFactoryInstance: CacheDataSource.Factory? = null

    /**
     * Single-flight gate + timestamp so a burst of parallel media loads only
     * triggers one token refresh.
     */
    private val refreshMutex = kotlinx.coroutines.sync.Mutex()
    @Volatile internal var lastRefreshAtMs: Long = 0L

    /** Idempotent. Safe to call multiple times. */
    fun init(context: Context, @Suppress("UNUSED_PARAMETER") accessToken: String? = null) {
        // This is double-checked locking. The unsynchronized read relies on @Volatile, and the
        // second check inside the lock stops two threads from creating two caches on one
        // directory.
        if (cacheInstance != null) return
        synchronized(this) {
            if (cacheInstance != null) return
            val dir = File(context.applicationContext.cacheDir, CACHE_DIR_NAME)
            dir.mkdirs()
            // The evictor drops least-recently-used spans once the total exceeds 100 × 1024 × 1024
            // = 104857600 bytes.
            val evictor = LeastRecentlyUsedCacheEvictor(CACHE_MAX_BYTES)
            val dbProvider = StandaloneDatabaseProvider(context.applicationContext)
            cacheInstance = SimpleCache(dir, evictor, dbProvider)

            val appCtx = context.applicationContext
            // Upstream requests carry the current access token and retry once after a 401.
            cacheFactoryInstance = CacheDataSource.Factory()
                .setCache(cacheInstance!!)
                .setUpstreamDataSourceFactory(FreshTokenHttpDataSourceFactory(appCtx))
                .setFlags(CacheDataSource.FLAG_BLOCK_ON_CACHE or CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
        }
    }

    private fun currentTimeMs(): Long = System.currentTimeMillis()

    /**
     * Serialized token refresh, called from a player I/O thread where blocking
     * briefly is acceptable. Returns true when the caller should re-resolve and
     * retry (either this call refreshed, or a parallel one refreshed after
     * [failedAtMs]). Returns false on failure or after a 5 s timeout.
     *
     * - Single-flight via [refreshMutex]: queued callers re-check the timestamp
     *   and no-op.
     */
    internal fun refreshTokenBlocking(failedAtMs: Long): Boolean = runBlocking {
        // The 5 s budget includes time spent waiting for the mutex. On timeout this returns false,
        // and openWithRefreshRetry rethrows the original 401.
        withTimeoutOrNull(5_000L) {
            refreshMutex.withLock {
                // startedMs is taken before the first open, so a refresh stamped later than that
                // may already carry a newer token than the one that got the 401. The caller then
                // retries without refreshing again.
                val ok = if (lastRefreshAtMs > failedAtMs) {
                    true // a parallel call already refreshed — no-op success
                } else {
                    try {
                        // The repository is looked up from the Koin root scope on every refresh. A
                        // lookup failure lands in the catch below and counts as a failed refresh.
                        val repo: com.midedor.shared.domain.repository.AuthRepository =
                            org.koin.java.KoinJavaComponent.getKoin().get()
                        repo.refresh().isSuccess
                    } catch (e: Exception) {
                        android.util.Log.w("ExoTokenFactory", "refresh failed: ${e.message}")
                        false
                    }
                }
                // The timestamp moves only on success, so a failed refresh never makes the next
                // queued caller skip its own attempt.
                if (ok) lastRefreshAtMs = currentTimeMs()
                ok
            }
        } ?: run {
            Log.w("ExoTokenFactory", "refresh timed out after 5s — returning stale token")
            false
        }
    }

    /**
     * Open-with-refresh seam. On a 401, refresh once and, if it succeeds,
     * retry once via [rebuildAndOpen]; otherwise rethrow.
     * [refresh] supplies the token rotation (real: [refreshTokenBlocking]).
     * [openOnce] is the delegate that throws InvalidResponseCodeException on 401,
     * [rebuildAndOpen] constructs a fresh delegate and opens it.
     */
    internal fun openWithRefreshRetry(
        startedMs: Long,
        refresh: (Long) -> Boolean,
        openOnce: () -> Long,
        rebuildAndOpen: () -> Long,
    ): Long {
        try {
            return openOnce()
        } catch (e: androidx.media3.datasource.HttpDataSource.InvalidResponseCodeException) {
            // Only 401 triggers a refresh. Every other status is rethrown unchanged.
            if (e.responseCode != 401) throw e
            android.util.Log.i("ExoTokenFactory", "401 on media — refreshing token + retrying")
            val refreshed = refresh(startedMs)
            if (!refreshed) throw e // hard refresh failure → propagate
            // Any exception from the retry is not caught here, so a second 401 propagates and
            // there is never a third open.
            return rebuildAndOpen() // retry exactly once
        }
    }

    /** Builds a [FreshTokenHttpDataSourceFactory] bound to the application context, for tests. */
    internal fun freshTokenFactoryForTest(context: Context): FreshTokenHttpDataSourceFactory =
        FreshTokenHttpDataSourceFactory(context.applicationContext)

    /** The shared cache-backed factory, or null before init(). */
    fun cacheDataSourceFactory(): DataSource.Factory? = cacheFactoryInstance

    /**
     * Release the SimpleCache and delete its on-disk files.
     * The next init() call re-opens a fresh cache.
     */
    fun wipeAndRelease(context: Context) {
        synchronized(this) {
            try {
                cacheInstance?.release()
            } catch (e: Exception) {
                Log.w("ExoCacheWipe", "release failed: ${e.message}")
            }
            // Both fields are nulled so init() rebuilds them. Until then, cacheDataSourceFactory()
            // returns null and prefetch() is a no-op.
            cacheInstance = null
            cacheFactoryInstance = null
            // Clearing the set lets the same URLs be warmed again into the fresh cache after the
            // next init().
            prefetchedUrls.clear()
            try {
                val dir = File(context.applicationContext.cacheDir, CACHE_DIR_NAME)
                dir.deleteRecursively()
            } catch (e: Exception) {
                Log.w("ExoCacheWipe", "delete failed: ${e.message}")
            }
        }
    }

    // ── Tile warm-up prefetch ────────────────────────────────────────────
    //
    // [prefetch] enqueues a non-blocking CacheWriter task that reads the
    // first N bytes of `url` into the SimpleCache.
    //
    // Best-effort: failures are logged and the URL becomes eligible again.

    private val prefetchedUrls: MutableSet<String> =
        java.util.Collections.synchronizedSet(mutableSetOf())

    // Single low-priority daemon thread for prefetches.
    private val prefetchExecutor: java.util.concurrent.ExecutorService =
        java.util.concurrent.Executors.newSingleThreadExecutor { r ->
            Thread(r, "media-prefetch").apply {
                // As a daemon thread, this one never keeps the process alive. Minimum priority
                // keeps warm-up behind playback threads.
                isDaemon = true
                priority = Thread.MIN_PRIORITY
            }
        }

    /**
     * Pre-fetch the first [prefetchBytes] of [url] into the SimpleCache.
     * Idempotent — re-calling for an already-prefetched URL is a no-op.
     */
    fun prefetch(url: String?, prefetchBytes: Long = 512L * 1024L) {
        if (url.isNullOrBlank()) return
        // The factory is captured now, so the queued task uses the instance that existed at
        // enqueue time.
        val factory = cacheFactoryInstance ?: return
        // The URL is claimed before the task is queued, so concurrent calls for one URL enqueue a
        // single fetch. Calls made before init() return earlier and leave the URL unclaimed.
        if (!prefetchedUrls.add(url)) return
        prefetchExecutor.execute {
            try {
                val spec = DataSpec.Builder()
                    .setUri(url)
                    .setLength(prefetchBytes)
                    .build()
                val dataSource = factory.createDataSource()
                // Only bytes 0 up to prefetchBytes are written. With the default that is 512 ×
                // 1024 = 524288 bytes.
                CacheWriter(dataSource, spec, null, null).cache()
                Log.i("ExoPrefetch", "warmed ${prefetchBytes}B for ${url.takeLast(40)}")
            } catch (e: Exception) {
                // Best-effort — removing from set allows retry on next call.
                prefetchedUrls.remove(url)
                Log.d("ExoPrefetch", "prefetch skipped: ${e.message}")
            }
        }
    }

    /**
     * Low-latency LoadControl tuning for short video clips.
     *
     *   minBufferMs               5_000
     *   maxBufferMs               30_000
     *   bufferForPlaybackMs         500
     *   bufferForPlaybackAfterRebufferMs 1_000
     */
    fun lowLatencyLoadControl(): LoadControl = DefaultLoadControl.Builder()
        .setBufferDurationsMs(
            /* minBufferMs = */ 5_000,
            /* maxBufferMs = */ 30_000,
            /* bufferForPlaybackMs = */ 500,
            /* bufferForPlaybackAfterRebufferMs = */ 1_000,
        )
        .build()

    /**
     * Token-fresh, 401-refreshing Http factory:
     *
     *   1. Each Http source built reads the access token fresh and injects it
     *      as the Authorization Bearer request property. No auth header when
     *      no token is persisted.
     *   2. On InvalidResponseCodeException(401): run the mutex-gated refresh,
     *      then retry open ONCE against a freshly-built Http source carrying
     *      the new token.
     */
    class FreshTokenHttpDataSourceFactory(
        private val appContext: Context,
    ) : androidx.media3.datasource.DataSource.Factory {

        /** Bearer header for the current persisted token, or null when there is none. */
        internal fun resolveAuthHeader(): String? {
            val token = PushTokenRegistration.accessToken(appContext)
            // Only the token's length is logged, never its value.
            Log.i(
                "ExoTokenFactory",
                "resolveAuthHeader token=" + (if (token.isNullOrBlank()) "ABSENT" else "…(len=" + token.length + ")"),
            )
            // A null or blank token yields no Authorization header at all, never a "Bearer " with
            // an empty value.
            return if (token.isNullOrBlank()) null else "Bearer $token"
        }

        /** Build a fresh Http source bound to the CURRENT persisted token. */
        private fun buildHttp(): androidx.media3.datasource.DefaultHttpDataSource {
            val http = androidx.media3.datasource.DefaultHttpDataSource.Factory()
                .setConnectTimeoutMs(8_000)
                .setReadTimeoutMs(8_000)
                .setAllowCrossProtocolRedirects(true)
            val header = resolveAuthHeader()
            if (header != null) {
                // The header is fixed when the source is built, which is why a rotated token needs
                // a rebuilt source.
                http.setDefaultRequestProperties(mapOf("Authorization" to header))
            }
            return http.createDataSource()
        }

        override fun createDataSource(): androidx.media3.datasource.DataSource {
            return RefreshOnAuthErrorDataSource(
                buildHttp = ::buildHttp,
                refresh = ::refreshTokenBlocking,
                nowMs = ::currentTimeMs,
            )
        }
    }

    /**
     * Wraps open() so a 401 triggers the single-flight refresh (injected fn)
     * and then one retry on a freshly-built delegate. Parameterized by lambdas
     * so tests can drive a fake refresh + fake backend.
     */
    class RefreshOnAuthErrorDataSource(
        private val buildHttp: () -> androidx.media3.datasource.DefaultHttpDataSource,
        private val refresh: (Long) -> Boolean,
        private val nowMs: () -> Long,
    ) : androidx.media3.datasource.DataSource {

        /**
         * The delegate is built here, so the token is read when createDataSource() runs, not when
         * open() runs.
         */
        private var delegate: androidx.media3.datasource.DefaultHttpDataSource = buildHttp()
        private val listeners =
            mutableListOf<androidx.media3.datasource.TransferListener>()

        override fun addTransferListener(
            transferListener: androidx.media3.datasource.TransferListener,
        ) {
            // Listeners are remembered so a delegate rebuilt for the retry gets the same
            // listeners.
            listeners.add(transferListener)
            delegate.addTransferListener(transferListener)
        }

        override fun open(dataSpec: androidx.media3.datasource.DataSpec): Long {
            // Signed media URLs are not retried with a token refresh; their
            // own response status surfaces directly.
            val isSignedZoneMedia =
                dataSpec.uri.toString().contains("/api/v1/media/signed/")
            // Signed media URLs get a refresh function that always reports failure, so their 401
            // is rethrown without touching the access token.
            val refreshFn: (Long) -> Boolean = if (isSignedZoneMedia) {
                { _: Long -> false } // surface the signed URL's own status, no JWT refresh
            } else {
                refresh
            }
            // The clock is read before the first open, so any refresh finishing after this point
            // counts as newer.
            return com.midedor.app.media.ExoPlayerCacheHolder.openWithRefreshRetry(
                startedMs = nowMs(),
                refresh = refreshFn,
                openOnce = { delegate.open(dataSpec) },
                rebuildAndOpen = {
                    // Fresh delegate → re-read the ROTATED token, re-register
                    // listeners, retry the original dataSpec.
                    delegate = buildHttp()
                    listeners.forEach { delegate.addTransferListener(it) }
                    delegate.open(dataSpec)
                },
            )
        }

        override fun read(buffer: ByteArray, offset: Int, length: Int): Int =
            delegate.read(buffer, offset, length)

        override fun getUri() = delegate.uri

        override fun getResponseHeaders(): Map<String, List<String>> =
            delegate.responseHeaders

        override fun close() = delegate.close()
    }

}
