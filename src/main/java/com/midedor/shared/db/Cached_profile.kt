/*
 * Holds one cached profile, where id, name, role, verification_status, cached_at and feed_access
 * are never null.
 */
package com.midedor.shared.db

data class Cached_profile(
    val id: String,
    val name: String,
    val email: String?,
    val phone: String?,
    val avatar_url: String?,
    val status_text: String?,
    val role: String,
    val verification_status: String,
    val created_at: String?,
    val cached_at: String,
    val feed_access: Long,
    val special_category_consent_at: String?
)
