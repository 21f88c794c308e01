/*
 * Immutable snapshot of moderation screen state: blocked users, loading and submission flags, and
 * errors.
 */
package com.midedor.app.viewmodel

import com.midedor.shared.wire.dto.BlockedUserDto

/**
 * Defaults describe an idle state; each user-id field stays null unless a block or unblock is
 * running for that user.
 */
data class ModerationUiState(
    val blockedUsers: List<BlockedUserDto> = emptyList(),
    val isLoadingBlocked: Boolean = false,
    val isSubmittingReport: Boolean = false,
    val isBlockingUserId: String? = null,      // userId being blocked
    val isUnblockingUserId: String? = null,
    val reportSubmitted: Boolean = false,
    val error: String? = null,
    val blockedLoadFailed: Boolean = false,
    val blockedIds: Set<String> = emptySet()
)
