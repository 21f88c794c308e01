/*
 * Turns one query row into a Cached_messages. The row can arrive as 29 untyped positional values
 * or as 29 typed arguments. The vararg path checks the count, casts each slot to its column type
 * and then calls the typed invoke, which builds the object with the arguments in the same order.
 */
package com.midedor.shared.db

import kotlin.jvm.functions.FunctionN

// Maps a 29-column row to a Cached_messages instance.
internal object ObserveMessagesByChannelMapper : FunctionN<Any?> {
  /**
   * Reports 29 so FunctionN callers know how many arguments to pass; it must stay equal to the
   * size check in the vararg invoke.
   */
  override val arity: Int
    get() = 29

  /**
   * Casts fail at the first mismatched slot. A null in a non-null slot such as index 0, 16 or 20
   * throws, and a value of the wrong type throws ClassCastException.
   */
  override fun invoke(vararg args: Any?): Cached_messages {
    if (args.size != 29) {
      throw IllegalArgumentException("Expected 29 arguments")
    }
    // Slots 19, 21 and 27 are cast through Number, so an Int 1 and a Long 1L both arrive as 1L;
    // every other slot must already be a String or null.
    return invoke(
      args[0] as String,
      args[1] as String,
      args[2] as String,
      args[3] as String,
      args[4] as String?,
      args[5] as String?,
      args[6] as String,
      args[7] as String?,
      args[8] as String?,
      args[9] as String?,
      args[10] as String?,
      args[11] as String?,
      args[12] as String?,
      args[13] as String?,
      args[14] as String?,
      args[15] as String?,
      args[16] as String,
      args[17] as String,
      args[18] as String?,
      (args[19] as Number).toLong(),
      args[20] as String,
      (args[21] as Number).toLong(),
      args[22] as String?,
      args[23] as String?,
      args[24] as String?,
      args[25] as String?,
      args[26] as String?,
      (args[27] as Number).toLong(),
      args[28] as String?
    )
  }

  public operator fun invoke(
    id: String,
    channel_id: String,
    sender_id: String,
    sender_name: String,
    sender_avatar_url: String?,
    content: String?,
    type: String,
    media_url: String?,
    media_metadata: String?,
    reply_to_id: String?,
    reply_to_sender: String?,
    reply_to_preview: String?,
    reply_to_type: String?,
    reply_to_media_url: String?,
    tags: String?,
    reactions: String?,
    status: String,
    created_at: String,
    edited_at: String?,
    is_deleted: Long,
    cached_at: String,
    is_pinned: Long,
    pinned_at: String?,
    pinned_by_id: String?,
    deleted_at: String?,
    video_format: String?,
    media_status: String?,
    read_by_count: Long,
    client_nonce: String?,
  ): Cached_messages = Cached_messages(id, channel_id, sender_id, sender_name, sender_avatar_url,
      content, type, media_url, media_metadata, reply_to_id, reply_to_sender, reply_to_preview,
      reply_to_type, reply_to_media_url, tags, reactions, status, created_at, edited_at, is_deleted,
      cached_at, is_pinned, pinned_at, pinned_by_id, deleted_at, video_format, media_status,
      read_by_count, client_nonce)
}
