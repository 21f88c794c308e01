/*
 * Row snapshot of one channel for local caching, holding its counts, last-message preview,
 * Long-typed permission fields, direct-message counterparty details and the time it was cached;
 * description, last-message, counterparty and emoji fields may be null.
 */
package com.midedor.shared.db

data class Cached_channels(
    val id: String,
    val name: String,
    val description: String?,
    val type: String,
    val member_count: Long,
    val online_count: Long,
    val unread_count: Long,
    val last_message_preview: String?,
    val last_message_sender: String?,
    val last_message_at: String?,
    val allow_text: Long,
    val allow_voice: Long,
    val allow_video: Long,
    val allow_reactions: Long,
    val can_send_text: Long,
    val dm_counterparty_id: String?,
    val dm_counterparty_avatar_url: String?,
    val avatar_emoji: String?,
    val cached_at: String
)
