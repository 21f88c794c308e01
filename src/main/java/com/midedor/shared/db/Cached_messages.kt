/*
 * Immutable record of one cached chat message, with the replied-to message's sender, preview, type
 * and media URL copied inline, and with flags such as is_deleted and is_pinned stored as Long
 * instead of Boolean.
 */
package com.midedor.shared.db

/**
 * Tags, reactions and media_metadata are each a single nullable String, and every timestamp field
 * is a String.
 */
data class Cached_messages (
  val id: String,
  val channel_id: String,
  val sender_id: String,
  val sender_name: String,
  val sender_avatar_url: String?,
  val content: String?,
  val type: String,
  val media_url: String?,
  val media_metadata: String?,
  val reply_to_id: String?,
  val reply_to_sender: String?,
  val reply_to_preview: String?,
  val reply_to_type: String?,
  val reply_to_media_url: String?,
  val tags: String?,
  val reactions: String?,
  val status: String,
  val created_at: String,
  val edited_at: String?,
  val is_deleted: Long,
  val cached_at: String,
  val is_pinned: Long,
  val pinned_at: String?,
  val pinned_by_id: String?,
  val deleted_at: String?,
  val video_format: String?,
  val media_status: String?,
  val read_by_count: Long,
  val client_nonce: String?
)
