package com.midedor.shared.data.repository.chat

import com.midedor.shared.db.Cached_media_blobs
import com.midedor.shared.db.MidedorDatabase
import kotlinx.datetime.Clock

/**
 * The `cached_media_blobs` index plus the LRU/TTL candidate queries.
 *
 * [markReady] is self-healing: it first inserts the row if it is missing and
 * then updates it, so a `ready` write succeeds even when the row was removed.
 */
class MediaBlobIndexRepository(
    private val database: MidedorDatabase,
) {
    fun upsertAbsent(stableKey: String, messageId: String, blobType: String, remoteUrl: String) {
        database.midedorDbQueries.upsertMediaBlobAbsent(
            stable_key = stableKey,
            message_id = messageId,
            blob_type = blobType,
            remote_url = remoteUrl,
            cached_at = Clock.System.now().toString(),
        )
    }

    /**
     * The placeholder uses stableKey as message_id, "file" as blob_type and an empty remote_url.
     * It exists only so the update has a row to match.
     */
    fun markReady(stableKey: String, localPath: String, fileSizeBytes: Long, nowIso: String) {
        // Ensure a row exists so the UPDATE below always has something to match.
        database.midedorDbQueries.upsertMediaBlobAbsent(
            stable_key = stableKey,
            message_id = stableKey,
            blob_type = "file",
            remote_url = "",
            cached_at = nowIso,
        )
        // Must run after the insert above. On its own it updates nothing when the row has been
        // removed.
        database.midedorDbQueries.markMediaBlobReady(
            localPath = localPath,
            fileSizeBytes = fileSizeBytes,
            nowIso = nowIso,
            stableKey = stableKey,
        )
    }

    fun touchAccess(stableKey: String, nowIso: String = Clock.System.now().toString()) {
        database.midedorDbQueries.touchMediaBlobAccess(nowIso = nowIso, stableKey = stableKey)
    }

    fun markAbsent(stableKey: String) {
        database.midedorDbQueries.markMediaBlobAbsent(stableKey = stableKey)
    }

    fun blobFor(stableKey: String): Cached_media_blobs? =
        database.midedorDbQueries.selectMediaBlob(stableKey = stableKey).executeAsOneOrNull()

    fun totalSizeBytes(): Long = database.midedorDbQueries.totalReadyMediaBytes().executeAsOne()

    fun lruEvictionCandidates(limit: Int): List<Cached_media_blobs> =
        database.midedorDbQueries.lruMediaCandidates(limit.toLong()).executeAsList()

    /**
     * Pass cutoffIso in the same ISO-8601 form that Instant.toString() writes into these rows.
     */
    fun expiredCandidates(cutoffIso: String): List<Cached_media_blobs> =
        database.midedorDbQueries.expiredMediaCandidates(cutoffIso).executeAsList()
}
