/*
 * Immutable record of one user profile: contact details, role, verification, access flags and
 * consent time. Flags are Long values, and only email, phone, avatar, status text, creation and
 * consent times are nullable.
 */
package app.cache.queries

data class Cached_profile(
    val id: kotlin.String,
    val name: kotlin.String,
    val email: kotlin.String?,
    val phone: kotlin.String?,
    val avatar_url: kotlin.String?,
    val status_text: kotlin.String?,
    val role: kotlin.String,
    val verification_status: kotlin.String,
    val created_at: kotlin.String?,
    val cached_at: kotlin.String,
    val feed_access: kotlin.Long,
    val special_category_consent_at: kotlin.String?,
    val can_dm_admin: kotlin.Long,
    val can_dm_mentor: kotlin.Long,
    val screenshots_allowed: Long,
)
