/*
 * Carries one cached post with its author details, counters and cache time as immutable fields.
 */
package com.midedor.shared.db

/**
 * Data-class equality compares every field, including cached_at, so the same post cached twice
 * compares unequal.
 */
data class Cached_posts(
    val id: String,
    val title: String?,
    val body: String,
    val author_name: String,
    val author_role: String?,
    val author_avatar_url: String?,
    val media_urls: String?,
    val pinned: Long,
    val is_methodology_block: Long,
    val likes_count: Long,
    val comments_count: Long,
    val is_liked: Long,
    val published_at: String,
    val cached_at: String
)
