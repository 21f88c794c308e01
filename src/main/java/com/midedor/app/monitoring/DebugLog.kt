package com.midedor.app.monitoring

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * In-process ring buffer of recent app events, written via [record].
 *
 * Entries are persisted to disk via a debounced background job so logs
 * survive process death without blocking the call site. Capacity is 500;
 * the ring drops oldest on overflow. Thread-safe.
 *
 * `init(context)` stores the cache file reference and loads any prior log
 * file from disk on the calling thread. Subsequent writes happen on a
 * private [HandlerThread].
 */
object DebugLog {
    enum class Category { CONNECTION, NETWORK, MEDIA, WEBSOCKET, LIFECYCLE, JOB }

    @Serializable
    data class Entry(
        val ts: Long,
        val category: Category,
        val message: String,
    )

    private const val CAPACITY = 500
    private const val FILE_NAME = "debug-log.json"
    private const val FLUSH_DELAY_MS = 2_000L
    private const val TAG = "DebugLog"

    private val lock = Any()
    /**
     * Sized one past CAPACITY because record adds before trimming, so the ring briefly holds 501
     * entries.
     */
    private val ring = ArrayDeque<Entry>(CAPACITY + 1)

    @Volatile
    private var logFile: File? = null

    /**
     * Started lazily; the handler is only reached after init has set logFile, so no thread exists
     * before init.
     */
    private val writerThread: HandlerThread by lazy {
        HandlerThread("debug-log-writer").apply { start() }
    }
    private val writerHandler: Handler by lazy { Handler(writerThread.looper) }

    private val json = Json {
        encodeDefaults = true
        // Lets a log file that has extra fields still load instead of being discarded as corrupt.
        ignoreUnknownKeys = true
    }

    private val isoFormat: ThreadLocal<SimpleDateFormat> =
        ThreadLocal.withInitial {
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
        }

    /**
     * Wire the on-disk persistence file. Subsequent writes are batched
     * by ~2 s and flushed from a private background thread; this method
     * only loads the prior log file (if present).
     */
    fun init(context: Context) {
        val file = File(context.cacheDir, FILE_NAME)
        logFile = file
        loadFromDisk(file)
    }

    fun record(category: Category, message: String) {
        val entry = Entry(System.currentTimeMillis(), category, message)
        synchronized(lock) {
            ring.addLast(entry)
            while (ring.size > CAPACITY) ring.pollFirst()
        }
        scheduleDiskFlush()
    }

    fun snapshot(): List<Entry> = synchronized(lock) { ring.toList() }

    fun clear() {
        synchronized(lock) { ring.clear() }
        // Overwrite the disk file so a "clear" sticks across restarts.
        if (logFile != null) {
            writerHandler.post {
                runCatching { logFile?.writeText("[]") }.onFailure { t ->
                    Log.w(TAG, "clear write failed: ${t.message}")
                }
            }
        }
    }

    /** Newline-joined `ISO ts [category] message`. */
    fun exportText(): String {
        // SimpleDateFormat is not thread-safe, so each thread gets its own UTC formatter.
        val fmt = isoFormat.get()!!
        return snapshot().joinToString("\n") { e ->
            "${fmt.format(Date(e.ts))} [${e.category}] ${e.message}"
        }
    }

    private fun scheduleDiskFlush() {
        if (logFile == null) return
        // Each record cancels the pending flush and restarts the 2 s delay, so a burst causes one
        // write about 2 s after its last entry.
        writerHandler.removeCallbacksAndMessages(null)
        writerHandler.postDelayed({ flushToDisk() }, FLUSH_DELAY_MS)
    }

    private fun flushToDisk() {
        val file = logFile ?: return
        // Copy under the lock, then write outside it so record never waits on file I/O.
        val snapshot = synchronized(lock) { ring.toList() }
        runCatching { file.writeText(json.encodeToString(ListSerializer(Entry.serializer()), snapshot)) }
            .onFailure { t -> Log.w(TAG, "flush failed: ${t.message}") }
    }

    private fun loadFromDisk(file: File) {
        if (!file.exists()) return
        runCatching {
            val text = file.readText()
            // runCatching is inline, so this return leaves loadFromDisk and keeps the current
            // ring.
            if (text.isBlank()) return
            val loaded = json.decodeFromString(ListSerializer(Entry.serializer()), text)
            synchronized(lock) {
                // Loaded entries replace anything recorded before init.
                ring.clear()
                // Keeps the newest entries, for example 700 on disk leaves the last 500.
                val trimmed = if (loaded.size > CAPACITY) loaded.takeLast(CAPACITY) else loaded
                trimmed.forEach { ring.addLast(it) }
            }
        }.onFailure { t ->
            // Corrupt or unreadable file — start with an empty ring.
            Log.w(TAG, "load failed (treating as empty): ${t.message}")
        }
    }
}
