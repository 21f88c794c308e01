/*
 * Immutable record of one cached media blob, linked to a message by message_id.
 */
package com.midedor.shared.db

/**
 * As a data class, equality and copy() cover all ten fields, and local_path may be null.
 */
data class Cached_media_blobs (
  val stable_key: String,
  val message_id: String,
  val blob_type: String,
  val remote_url: String,
  val local_path: String?,
  val file_size_bytes: Long,
  val status: String,
  val downloaded_at: String?,
  val last_access_at: String?,
  val cached_at: String
)
