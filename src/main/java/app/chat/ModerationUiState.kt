/*
 * Holds the moderation screen state. Every field has a default, so ModerationUiState() means no
 * blocked users, no error and no pending operation.
 */
package app.chat

data class ModerationUiState(
    val blockedUsers: List<BlockedMentionUserItem> = emptyList(),
    val isLoadingBlocked: Boolean = false,
    val isSubmittingReport: Boolean = false,
    val isBlockingUserId: String? = null,
    val isUnblockingUserId: String? = null,
    val reportSubmitted: Boolean = false,
    val error: String? = null,
    val blockedLoadFailed: Boolean = false,
    val blockedIds: Set<String> = emptySet(),
)
