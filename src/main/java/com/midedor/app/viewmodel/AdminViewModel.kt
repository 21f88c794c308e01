/*
 * Holds four Compose-observable UI states for an admin area (dashboard, user list, single user,
 * posts) and fills them from AdminApi in coroutines on viewModelScope. Loaders set their loading
 * flag and clear the error first, then write back either the result or the exception message with
 * copy. Per-user actions go through performAction, which tracks progress and a success message in
 * userDetailState and patches the shown user locally instead of refetching. Deleting a post also
 * removes it from the FeedRepository cache and the in-memory list.
 */
package com.midedor.app.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.midedor.shared.data.api.AdminApi
import com.midedor.shared.data.api.dto.toDomain
import com.midedor.shared.domain.repository.FeedRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class AdminViewModel(
    private val adminApi: AdminApi,
    private val feedRepository: FeedRepository,
) : ViewModel() {
    /**
     * Setters are private, so every change goes through the methods below, which replace the whole
     * state with a copy so Compose sees a new value.
     */
    var dashboardState by mutableStateOf(AdminDashboardUiState())
        private set

    var usersState by mutableStateOf(AdminUsersUiState())
        private set

    var userDetailState by mutableStateOf(AdminUserDetailUiState())
        private set

    var postsState by mutableStateOf(AdminPostsUiState())
        private set

    /**
     * Only the latest search runs, because loadUsers cancels the previous job. A slower, older
     * response therefore cannot overwrite results for a newer query.
     */
    private var usersJob: Job? = null

    fun loadDashboard() {
        viewModelScope.launch {
            dashboardState = dashboardState.copy(isLoading = true, error = null)
            try {
                val stats = adminApi.getDashboard()
                dashboardState = dashboardState.copy(isLoading = false, stats = stats)
            } catch (e: Exception) {
                dashboardState = dashboardState.copy(isLoading = false, error = e.message)
            }
        }
    }

    fun loadUsers(search: String = "") {
        // The query is stored before launching, so it is kept even if this request is later
        // cancelled.
        usersState = usersState.copy(searchQuery = search)

        usersJob?.cancel()
        usersJob = viewModelScope.launch {
            usersState = usersState.copy(isLoading = true, error = null)
            try {
                // A blank or whitespace-only search is sent as null. For example, "  " requests
                // the unfiltered list.
                val response = adminApi.getUsers(search = search.takeIf { it.isNotBlank() })
                usersState = usersState.copy(
                    isLoading = false,
                    users = response.data,
                    total = response.total
                )
            } catch (e: CancellationException) {
                // Rethrowing keeps a superseded search from reaching the generic handler. That
                // handler would set an error and clear isLoading while the newer request is still
                // running.
                throw e
            } catch (e: Exception) {
                usersState = usersState.copy(isLoading = false, error = e.message)
            }
        }
    }

    fun loadUserDetail(userId: String) {
        viewModelScope.launch {
            userDetailState = userDetailState.copy(isLoading = true, error = null)
            try {
                val user = adminApi.getUserDetail(userId)
                userDetailState = userDetailState.copy(isLoading = false, user = user)
            } catch (e: Exception) {
                userDetailState = userDetailState.copy(isLoading = false, error = e.message)
            }
        }
    }

    fun loadPosts() {
        viewModelScope.launch {
            postsState = postsState.copy(isLoading = true, error = null)
            try {
                val response = adminApi.getPosts()
                postsState = postsState.copy(
                    isLoading = false,
                    posts = response.data.map { item -> item.toDomain() }
                )
            } catch (e: Exception) {
                postsState = postsState.copy(isLoading = false, error = e.message)
            }
        }
    }

    fun deletePost(postId: String) {
        viewModelScope.launch {
            // Only one id is tracked, so a second delete started meanwhile replaces it.
            postsState = postsState.copy(deletingPostId = postId, error = null)
            try {
                adminApi.deletePost(postId)
                // The feed reads its cache, so the deleted post's row goes too.
                feedRepository.deleteCachedPost(postId)
                // The post is dropped from the list locally rather than reloaded. On failure the
                // list stays as it was and only the error is set.
                postsState = postsState.copy(
                    deletingPostId = null,
                    posts = postsState.posts.filterNot { it.id == postId }
                )
            } catch (e: Exception) {
                postsState = postsState.copy(deletingPostId = null, error = e.message)
            }
        }
    }

    fun verifyUser(userId: String) {
        // Verify and reject use the same endpoint and differ only in the status string. If no user
        // is loaded, user stays null after the copy.
        performAction(successMessage = "Пользователь верифицирован") {
            adminApi.verifyUser(userId, status = "verified")
            userDetailState = userDetailState.copy(user = userDetailState.user?.copy(verificationStatus = "verified"))
        }
    }

    fun rejectUser(userId: String) {
        performAction(successMessage = "Пользователь отклонен") {
            adminApi.verifyUser(userId, status = "rejected")
            userDetailState = userDetailState.copy(user = userDetailState.user?.copy(verificationStatus = "rejected"))
        }
    }

    fun banUser(userId: String, reason: String? = null) {
        performAction(successMessage = "Пользователь заблокирован") {
            adminApi.banUser(userId, reason)
            // bannedAt gets the literal "now" locally, not a value from the API. Unbanning sets it
            // back to null.
            userDetailState = userDetailState.copy(user = userDetailState.user?.copy(bannedAt = "now"))
        }
    }

    fun unbanUser(userId: String) {
        performAction(successMessage = "Пользователь разблокирован") {
            adminApi.unbanUser(userId)
            userDetailState = userDetailState.copy(user = userDetailState.user?.copy(bannedAt = null))
        }
    }

    fun changeUserRole(userId: String, newRole: String) {
        performAction(successMessage = "Роль изменена") {
            adminApi.changeUserRole(userId, newRole)
            userDetailState = userDetailState.copy(user = userDetailState.user?.copy(role = newRole))
        }
    }

    /**
     * The action's local patch runs only after its API call returns without throwing. A failed
     * call therefore leaves the shown user unchanged and reports the exception message instead of
     * successMessage.
     */
    private fun performAction(successMessage: String, action: suspend () -> Unit) {
        viewModelScope.launch {
            userDetailState = userDetailState.copy(isActionLoading = true, error = null, actionSuccess = null)
            try {
                action()
                userDetailState = userDetailState.copy(isActionLoading = false, actionSuccess = successMessage)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                userDetailState = userDetailState.copy(isActionLoading = false, error = e.message)
            }
        }
    }

    /**
     * Only the success message is reset here. Errors are cleared separately by clearError.
     */
    fun clearActionSuccess() {
        userDetailState = userDetailState.copy(actionSuccess = null)
    }

    fun clearError() {
        dashboardState = dashboardState.copy(error = null)
        usersState = usersState.copy(error = null)
        userDetailState = userDetailState.copy(error = null)
    }
}
