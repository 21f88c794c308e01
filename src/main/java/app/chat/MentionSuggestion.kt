package app.chat

/**
 * avatarUrl may be null, so consumers must render suggestions without an avatar.
 */
data class MentionSuggestion(
    val id: String,
    val name: String,
    val avatarUrl: String?,
)
