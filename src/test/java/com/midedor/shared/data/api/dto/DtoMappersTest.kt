/*
 * Checks how MessageDto and PostDto JSON, decoded with ApiClient's lenient flags, map to domain
 * objects: which fields decide flags, which wire strings become which enums, and what fills in
 * when fields are absent or unreadable.
 */
package com.midedor.shared.data.api.dto

import com.midedor.shared.domain.model.MediaStatus
import com.midedor.shared.domain.model.MessageType
import com.midedor.shared.domain.model.VideoFormat
import com.midedor.shared.wire.dto.MessageDto
import com.midedor.shared.wire.dto.PostDto
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DtoMappersTest {
    /** The decoding flags ApiClient uses. */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true; coerceInputValues = true }

    /**
     * Builds the minimal message JSON and splices extra fields in before the closing brace.
     */
    private fun message(extra: String) = json.decodeFromString<MessageDto>(
        """{"id":"5","channelId":"c1","senderId":"u2","createdAt":"2025-01-31T12:00:00Z","isFlagged":false$extra}"""
    ).toDomain()

    @Test
    fun messageIsDeletedByDeletedAtAndReadsWireEnumsWithDefaults() {
        // Lowercase wire values map to their enum constants; a present deletedAt marks the message
        // deleted; no sender name gives "Unknown".
        val video = message(""","type":"video","deletedAt":"2025-01-31T12:05:00Z","mediaStatus":"processing","videoFormat":"circle"""")
        assertTrue(video.isDeleted)
        assertEquals(Triple(MessageType.VIDEO, MediaStatus.PROCESSING, VideoFormat.CIRCLE), Triple(video.type, video.mediaStatus, video.videoFormat))
        assertEquals("Unknown", video.senderName)

        // With no type, mediaStatus or videoFormat the message reads as TEXT, READY and RECTANGLE.
        val plain = message("")
        assertFalse(plain.isDeleted)
        assertEquals(Triple(MessageType.TEXT, MediaStatus.READY, VideoFormat.RECTANGLE), Triple(plain.type, plain.mediaStatus, plain.videoFormat))
    }

    @Test
    fun postTimeFallsBackToCreatedAtThenToDistantPast() {
        fun post(times: String) = json.decodeFromString<PostDto>("""{"id":"p1","body":"b"$times}""").toDomain().publishedAt
        // With no publishedAt, the post's time is taken from createdAt.
        assertEquals(Instant.parse("2025-01-31T12:00:00Z"), post(""","createdAt":"2025-01-31T12:00:00Z""""))
        // An unparseable publishedAt with no createdAt falls back to Instant.DISTANT_PAST rather
        // than failing.
        assertEquals(Instant.DISTANT_PAST, post(""","publishedAt":"yesterday""""))
    }
}
