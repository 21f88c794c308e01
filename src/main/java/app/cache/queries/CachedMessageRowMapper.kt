/*
 * Turns a positional array of column values into a CachedMessage through the VarargFunction
 * interface. The array position decides which field each value fills, so the caller must pass
 * values in the cached_messages select order. If a SELECT column list is reordered, the indices
 * here must be reordered the same way. The companion holds three shared instances that differ only
 * in variant.
 */
package app.cache.queries

import app.functions.VarargFunction

// Builds a CachedMessage from the 29 cached_messages columns.
class CachedMessageRowMapper(
  private val variant: Int,
) : VarargFunction<CachedMessage> {
  /**
   * A cast throws when a non-null field receives null or a value of another type. The three
   * integer fields go through Number, so an Int 1 or a Long 1 both become 1L.
   */
  override fun invoke(os: Array<Any?>): CachedMessage {
    // Every branch performs the same mapping, so the variant has no effect on the result.
    when (variant) {
      0 -> {
        // An array of the wrong length, such as 28 values, fails here with
        // IllegalArgumentException before any cast runs.
        require(os.size == 29) { "Expected 29 arguments" }
        // The indices follow the 29-column SELECT on cached_messages: 0 is id, 19 is_deleted, 21
        // is_pinned, 27 read_by_count and 28 client_nonce.
        return CachedMessage(
          id = os[0] as String,
          channelId = os[1] as String,
          senderId = os[2] as String,
          senderName = os[3] as String,
          senderAvatarUrl = os[4] as String?,
          content = os[5] as String?,
          type = os[6] as String,
          mediaUrl = os[7] as String?,
          mediaMetadata = os[8] as String?,
          replyToId = os[9] as String?,
          replyToSender = os[10] as String?,
          replyToPreview = os[11] as String?,
          replyToType = os[12] as String?,
          replyToMediaUrl = os[13] as String?,
          tags = os[14] as String?,
          reactions = os[15] as String?,
          status = os[16] as String,
          createdAt = os[17] as String,
          editedAt = os[18] as String?,
          isDeleted = (os[19] as Number).toLong(),
          cachedAt = os[20] as String,
          isPinned = (os[21] as Number).toLong(),
          pinnedAt = os[22] as String?,
          pinnedById = os[23] as String?,
          deletedAt = os[24] as String?,
          videoFormat = os[25] as String?,
          mediaStatus = os[26] as String?,
          readByCount = (os[27] as Number).toLong(),
          clientNonce = os[28] as String?
        )
      }
      // Produces exactly what variant 0 produces.
      1 -> {
        require(os.size == 29) { "Expected 29 arguments" }
        return CachedMessage(
          id = os[0] as String,
          channelId = os[1] as String,
          senderId = os[2] as String,
          senderName = os[3] as String,
          senderAvatarUrl = os[4] as String?,
          content = os[5] as String?,
          type = os[6] as String,
          mediaUrl = os[7] as String?,
          mediaMetadata = os[8] as String?,
          replyToId = os[9] as String?,
          replyToSender = os[10] as String?,
          replyToPreview = os[11] as String?,
          replyToType = os[12] as String?,
          replyToMediaUrl = os[13] as String?,
          tags = os[14] as String?,
          reactions = os[15] as String?,
          status = os[16] as String,
          createdAt = os[17] as String,
          editedAt = os[18] as String?,
          isDeleted = (os[19] as Number).toLong(),
          cachedAt = os[20] as String,
          isPinned = (os[21] as Number).toLong(),
          pinnedAt = os[22] as String?,
          pinnedById = os[23] as String?,
          deletedAt = os[24] as String?,
          videoFormat = os[25] as String?,
          mediaStatus = os[26] as String?,
          readByCount = (os[27] as Number).toLong(),
          clientNonce = os[28] as String?
        )
      }
      else -> {
        // Reached by any variant other than 0 or 1, including the 2 used by
        // cachedMessageMapperSecond.
        require(os.size == 29) { "Expected 29 arguments" }
        return CachedMessage(
          id = os[0] as String,
          channelId = os[1] as String,
          senderId = os[2] as String,
          senderName = os[3] as String,
          senderAvatarUrl = os[4] as String?,
          content = os[5] as String?,
          type = os[6] as String,
          mediaUrl = os[7] as String?,
          mediaMetadata = os[8] as String?,
          replyToId = os[9] as String?,
          replyToSender = os[10] as String?,
          replyToPreview = os[11] as String?,
          replyToType = os[12] as String?,
          replyToMediaUrl = os[13] as String?,
          tags = os[14] as String?,
          reactions = os[15] as String?,
          status = os[16] as String,
          createdAt = os[17] as String,
          editedAt = os[18] as String?,
          isDeleted = (os[19] as Number).toLong(),
          cachedAt = os[20] as String,
          isPinned = (os[21] as Number).toLong(),
          pinnedAt = os[22] as String?,
          pinnedById = os[23] as String?,
          deletedAt = os[24] as String?,
          videoFormat = os[25] as String?,
          mediaStatus = os[26] as String?,
          readByCount = (os[27] as Number).toLong(),
          clientNonce = os[28] as String?
        )
      }
    }
  }

  /**
   * invoke keeps no state between calls, so each shared instance can be reused across queries and
   * rows.
   */
  companion object {
    val cachedMessageMapper: CachedMessageRowMapper = CachedMessageRowMapper(0)

    val cachedMessageMapperAlt: CachedMessageRowMapper = CachedMessageRowMapper(1)

    val cachedMessageMapperSecond: CachedMessageRowMapper = CachedMessageRowMapper(2)
  }
}
