/*
 * Immutable record of one channel: identity, member, online and unread counts, last-message
 * preview, permission values and direct-message counterparty details. As a data class it gets
 * equals, hashCode, copy and component functions built from all these properties.
 */
package app.cache.queries

data class Cached_channels(
    val id: kotlin.String,
    val name: kotlin.String,
    val description: kotlin.String?,
    val type: kotlin.String,
    val member_count: kotlin.Long,
    val online_count: kotlin.Long,
    val unread_count: kotlin.Long,
    val last_message_preview: kotlin.String?,
    val last_message_sender: kotlin.String?,
    val last_message_at: kotlin.String?,
    val allow_text: kotlin.Long,
    val allow_voice: kotlin.Long,
    val allow_video: kotlin.Long,
    val allow_reactions: kotlin.Long,
    val can_send_text: kotlin.Long,
    val dm_counterparty_id: kotlin.String?,
    val dm_counterparty_avatar_url: kotlin.String?,
    val avatar_emoji: kotlin.String?,
    val cached_at: kotlin.String,
)
