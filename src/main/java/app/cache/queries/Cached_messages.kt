/*
 * Immutable record of one message in a channel, with its sender, content, media, reply-to details,
 * pin and deletion state, and delivery status. Data-class equality compares every field, including
 * cached_at.
 */
package app.cache.queries

/**
 * Flags such as is_deleted and is_pinned are Long values, as is read_by_count, and every timestamp
 * is a String. The reply_to_* fields are separate nullable strings kept beside reply_to_id, not a
 * nested object.
 */
data class Cached_messages(
    val id: kotlin.String,
    val channel_id: kotlin.String,
    val sender_id: kotlin.String,
    val sender_name: kotlin.String,
    val sender_avatar_url: kotlin.String?,
    val content: kotlin.String?,
    val type: kotlin.String,
    val media_url: kotlin.String?,
    val media_metadata: kotlin.String?,
    val reply_to_id: kotlin.String?,
    val reply_to_sender: kotlin.String?,
    val reply_to_preview: kotlin.String?,
    val reply_to_type: kotlin.String?,
    val reply_to_media_url: kotlin.String?,
    val tags: kotlin.String?,
    val reactions: kotlin.String?,
    val status: kotlin.String,
    val created_at: kotlin.String,
    val edited_at: kotlin.String?,
    val is_deleted: kotlin.Long,
    val cached_at: kotlin.String,
    val is_pinned: kotlin.Long,
    val pinned_at: kotlin.String?,
    val pinned_by_id: kotlin.String?,
    val deleted_at: kotlin.String?,
    val video_format: kotlin.String?,
    val media_status: kotlin.String?,
    val read_by_count: kotlin.Long,
    val client_nonce: kotlin.String?,
)
