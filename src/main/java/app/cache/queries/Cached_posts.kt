/*
 * Immutable record of one feed post with author details, like and comment counts, flags stored as
 * Long values and String timestamps. Equality covers every field, cached_at included.
 */
package app.cache.queries

data class Cached_posts(
    val id: kotlin.String,
    val title: kotlin.String?,
    val body: kotlin.String,
    val author_name: kotlin.String,
    val author_role: kotlin.String?,
    val author_avatar_url: kotlin.String?,
    val media_urls: kotlin.String?,
    val pinned: kotlin.Long,
    val is_methodology_block: kotlin.Long,
    val likes_count: kotlin.Long,
    val comments_count: kotlin.Long,
    val is_liked: kotlin.Long,
    val published_at: kotlin.String,
    val cached_at: kotlin.String,
)
