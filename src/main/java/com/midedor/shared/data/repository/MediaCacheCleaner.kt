package com.midedor.shared.data.repository

import com.midedor.shared.cache.EvictReason
import com.midedor.shared.cache.MediaType
import com.midedor.shared.cache.OfflineCacheTelemetry
import com.midedor.shared.cache.OfflineCacheTelemetrySink
import com.midedor.shared.data.repository.chat.MediaBlobIndexRepository
import com.midedor.shared.db.Cached_media_blobs
import com.midedor.shared.domain.model.MediaTtlConfig

import kotlinx.datetime.Instant

/**
 * TTL + LRU enforcement for cached media. Deletes eviction candidates
 * from disk, marks them absent in the index, and emits
 * [OfflineCacheTelemetry.MediaEvicted] for each eviction.
 *
 * The path delete primitive and the telemetry sink are injected.
 */
class MediaCacheCleaner(
    private val index: MediaBlobIndexRepository,
    private val capBytes: Long,
    private val deleteFile: (path: String) -> Unit,
    private val telemetry: OfflineCacheTelemetrySink,
) {
    /**
     * Evict every blob whose age since download reaches its per-type TTL.
     * Time is supplied by the caller.
     */
    fun sweepTtl(cfg: MediaTtlConfig, nowMs: Long) {
        // The index receives the current time as an ISO-8601 string from Instant.toString().
        val nowStamp = Instant.fromEpochMilliseconds(nowMs).toString()
        val candidates = index.expiredCandidates(nowStamp)
        for (row in candidates) {
            // A missing or unparseable download time leaves the row in place rather than evicting
            // it.
            val anchor = runCatching {
                Instant.parse(row.downloaded_at ?: "").toEpochMilliseconds()
            }.getOrNull() ?: continue // skip rows whose timestamp can't be parsed
            // Integer division keeps whole days only: 36 hours gives ageDays 1, so a TTL of 2
            // keeps the row.
            val ageDays = (nowMs - anchor) / MS_PER_DAY
            val ttl = cfg.effectiveTtlDays(row.blob_type)
            if (ageDays >= ttl) {
                // A row without a local path is still marked absent and counted as evicted.
                row.local_path?.let(deleteFile)
                index.markAbsent(row.stable_key)
                telemetry.emit(
                    OfflineCacheTelemetry.MediaEvicted(
                        type = MediaType.fromWire(row.blob_type),
                        reason = EvictReason.TTL,
                    ),
                )
            }
        }
    }

    /**
     * Evict the LRU oldest blobs until the total is at or
     * below [capBytes]. No-op when we're already under cap.
     */
    fun sweepLru() {
        var total = index.totalSizeBytes()
        if (total <= capBytes) return
        // At most 1000 rows are fetched per call; if they do not bring the total under the cap, it
        // stays above until the next sweep.
        val victims = index.lruEvictionCandidates(LRU_BATCH_LIMIT)
        for (row in victims) {
            if (total <= capBytes) break
            row.local_path?.let(deleteFile)
            index.markAbsent(row.stable_key)
            telemetry.emit(
                OfflineCacheTelemetry.MediaEvicted(
                    type = MediaType.fromWire(row.blob_type),
                    reason = EvictReason.LRU,
                ),
            )
            // The running total uses indexed sizes: cap 100, total 150, victims of 30 and 30 stop
            // at 90.
            total -= row.file_size_bytes
        }
    }

    private companion object {
        const val MS_PER_DAY: Long = 24L * 60 * 60 * 1000
        const val LRU_BATCH_LIMIT: Int = 1000
    }
}
