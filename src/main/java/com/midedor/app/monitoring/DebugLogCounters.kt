/*
 * Holds process-wide atomic tallies of HTTP outcomes, transport failures, image loads, WebSocket
 * reconnects, uploads and downloaded bytes, each bumped by a note or add method from whichever
 * thread sees the event. snapshot reads every counter in turn into display label/value pairs, and
 * reset zeroes them one by one, so neither is atomic across the set of counters.
 */
package com.midedor.app.monitoring

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Lightweight aggregate counters, summarised by [snapshot].
 *
 * `AtomicInteger` / `AtomicLong` instead of `synchronized` so increments
 * from different threads stay lock-free.
 *
 * Reset via [reset] without touching the [DebugLog] timeline.
 */
object DebugLogCounters {
    val httpOk = AtomicInteger(0)
    val httpClientErr = AtomicInteger(0)
    val httpServerErr = AtomicInteger(0)
    val transportFail = AtomicInteger(0)
    val imagesLoaded = AtomicInteger(0)
    val imagesFailed = AtomicInteger(0)
    val wsReconnects = AtomicInteger(0)
    val mediaUploads = AtomicInteger(0)
    val mediaUploadFails = AtomicInteger(0)
    val bytesDownloaded = AtomicLong(0)

    /**
     * Buckets by range: 204 counts as 2xx, 404 as 4xx, and any status of 500 or above, 503 or 700
     * alike, as 5xx.
     */
    fun noteHttp(status: Int) {
        when {
            status in 200..299 -> httpOk.incrementAndGet()
            status in 400..499 -> httpClientErr.incrementAndGet()
            status >= 500 -> httpServerErr.incrementAndGet()
            // Other statuses (1xx, 3xx) are not counted.
        }
    }

    fun noteTransportFail() { transportFail.incrementAndGet() }

    fun noteImage(ok: Boolean) {
        if (ok) imagesLoaded.incrementAndGet() else imagesFailed.incrementAndGet()
    }

    fun noteWsReconnect() { wsReconnects.incrementAndGet() }

    fun noteMediaUpload(ok: Boolean) {
        if (ok) mediaUploads.incrementAndGet() else mediaUploadFails.incrementAndGet()
    }

    /** Adds downloaded bytes; non-positive values are ignored. */
    fun addBytes(n: Long) { if (n > 0L) bytesDownloaded.addAndGet(n) }

    /** Snapshot of all counters formatted for direct rendering. */
    fun snapshot(): List<Pair<String, String>> {
        // Bytes use binary units with one decimal: 1536 shows as "1.5 KB", 3,145,728 as "3.0 MB",
        // 900 as "900 B".
        val bytes = bytesDownloaded.get()
        val bytesStr = when {
            bytes >= 1024L * 1024L -> String.format("%.1f MB", bytes / (1024.0 * 1024.0))
            bytes >= 1024L -> String.format("%.1f KB", bytes / 1024.0)
            else -> "$bytes B"
        }
        // The list order fixes the display order, and the labels are the text a caller renders.
        return listOf(
            "HTTP 2xx" to httpOk.get().toString(),
            "HTTP 4xx" to httpClientErr.get().toString(),
            "HTTP 5xx" to httpServerErr.get().toString(),
            "Transport err" to transportFail.get().toString(),
            "Img ok" to imagesLoaded.get().toString(),
            "Img fail" to imagesFailed.get().toString(),
            "WS reconnects" to wsReconnects.get().toString(),
            "Uploads ok" to mediaUploads.get().toString(),
            "Uploads fail" to mediaUploadFails.get().toString(),
            "Downloaded" to bytesStr,
        )
    }

    /**
     * Each counter is reset on its own, so an increment racing with reset can survive in one
     * counter while others already read zero.
     */
    fun reset() {
        httpOk.set(0); httpClientErr.set(0); httpServerErr.set(0); transportFail.set(0)
        imagesLoaded.set(0); imagesFailed.set(0)
        wsReconnects.set(0)
        mediaUploads.set(0); mediaUploadFails.set(0)
        bytesDownloaded.set(0)
    }
}
