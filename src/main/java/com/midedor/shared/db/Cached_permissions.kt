/*
 * Pairs a channel id and user id with a cached text-sending value and its cache time.
 */
package com.midedor.shared.db

data class Cached_permissions(
    val channel_id: String,
    val user_id: String,
    val can_send_text: Long,
    val cached_at: String
)
