/*
 * Holds moderation state for the UI (the blocked-user list, report submission, and block/unblock
 * progress) in one Compose-observed uiState that every action replaces with a copy. Construction
 * loads the blocked list from profileApi. Block and unblock change blockedIds before their network
 * call and undo that change on failure. Each action runs in viewModelScope and records failures in
 * the error field, which the UI resets with clearError; reportSubmitted is likewise reset with
 * clearReportSubmitted.
 */
package com.midedor.app.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.midedor.shared.data.api.ProfileApi
import com.midedor.shared.wire.dto.ReportTargetType
import kotlinx.coroutines.launch

class ModerationViewModel(
    private val profileApi: ProfileApi
) : ViewModel() {
    /**
     * Only this class writes the state, and each update copies the current value, so fields not
     * named in a given copy keep whatever earlier updates set.
     */
    var uiState by mutableStateOf(ModerationUiState())
        private set

    init {
        bootstrapBlockedUsers()
    }

    fun bootstrapBlockedUsers() {
        viewModelScope.launch {
            uiState = uiState.copy(isLoadingBlocked = true)
            // On failure the previous lists stay in place; blockedLoadFailed tells a failed load
            // apart from an empty list.
            runCatching { profileApi.listBlockedUsers() }
                .onSuccess { blocked ->
                    uiState = uiState.copy(
                        isLoadingBlocked = false,
                        blockedLoadFailed = false,
                        blockedUsers = blocked,
                        blockedIds = blocked.map { it.id }.toSet()
                    )
                }
                .onFailure {
                    uiState = uiState.copy(isLoadingBlocked = false, blockedLoadFailed = true)
                }
        }
    }

    /**
     * Answers from the cached id set rather than the server, so it reflects optimistic changes:
     * right after blockUser("u1") it returns true for "u1" before the call has finished.
     */
    fun isBlocked(userId: String): Boolean = uiState.blockedIds.contains(userId)

    fun reportContent(
        targetType: ReportTargetType,
        targetId: String,
        reason: String,
        onSuccess: () -> Unit = {}
    ) {
        viewModelScope.launch {
            // Clears the previous outcome so a stale reportSubmitted or error from an earlier
            // report is not shown for this one.
            uiState = uiState.copy(isSubmittingReport = true, reportSubmitted = false, error = null)
            runCatching {
                profileApi.reportContent(targetType, targetId, reason)
            }.onSuccess {
                uiState = uiState.copy(isSubmittingReport = false, reportSubmitted = true)
                // The caller's callback runs only after the server accepted the report; on failure
                // it is never invoked.
                onSuccess()
            }.onFailure {
                uiState = uiState.copy(
                    isSubmittingReport = false,
                    error = it.message ?: "Не удалось отправить жалобу"
                )
            }
        }
    }

    fun blockUser(
        userId: String,
        reason: String? = null,
        onSuccess: () -> Unit = {}
    ) {
        // Optimistically mark the user as blocked; rolled back on failure
        uiState = uiState.copy(isBlockingUserId = userId, blockedIds = uiState.blockedIds + userId)
        viewModelScope.launch {
            runCatching {
                profileApi.blockUser(userId, reason)
            }.onSuccess {
                // A failed refresh is swallowed. The block itself succeeded, so the id added
                // optimistically stays in blockedIds while blockedUsers keeps its older contents.
                val refreshed = runCatching { profileApi.listBlockedUsers() }.getOrNull()
                uiState = if (refreshed != null) {
                    uiState.copy(
                        isBlockingUserId = null,
                        blockedUsers = refreshed,
                        blockedIds = refreshed.map { it.id }.toSet()
                    )
                } else {
                    uiState.copy(isBlockingUserId = null)
                }
                // Runs whenever the block call succeeded, whether or not the refresh worked.
                onSuccess()
            }.onFailure {
                // Removes the optimistically added id and records the failure message for the UI.
                uiState = uiState.copy(
                    isBlockingUserId = null,
                    blockedIds = uiState.blockedIds - userId,
                    error = it.message ?: "Не удалось заблокировать пользователя"
                )
            }
        }
    }

    fun unblockUser(userId: String) {
        // Keeps the entries being removed so a failed call can put them back; the list is empty if
        // the user was not in blockedUsers.
        val removed = uiState.blockedUsers.filter { it.id == userId }
        uiState = uiState.copy(
            isUnblockingUserId = userId,
            blockedIds = uiState.blockedIds - userId,
            blockedUsers = uiState.blockedUsers.filterNot { it.id == userId }
        )
        viewModelScope.launch {
            runCatching { profileApi.unblockUser(userId) }
                .onSuccess {
                    uiState = uiState.copy(isUnblockingUserId = null)
                }
                .onFailure {
                    // Reload the list; the optimistic removal is undone here in case the reload fails
                    bootstrapBlockedUsers()
                    uiState = uiState.copy(
                        isUnblockingUserId = null,
                        blockedIds = uiState.blockedIds + userId,
                        blockedUsers = uiState.blockedUsers.filterNot { u -> u.id == userId } + removed,
                        error = it.message ?: "Не удалось разблокировать пользователя"
                    )
                }
        }
    }

    fun clearError() {
        uiState = uiState.copy(error = null)
    }

    fun clearReportSubmitted() {
        uiState = uiState.copy(reportSubmitted = false)
    }
}
