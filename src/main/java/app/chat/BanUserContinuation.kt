/*
 * Bans a user with a POST that carries a reason, then marks the loaded detail user as banned
 * locally instead of reloading it from the server.
 */
package app.chat

import app.wire.dto.AdminUserDto
import app.wire.dto.BanUserRequest
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.http.HttpMethod

internal suspend fun banUser(owner: AdminUsersViewModel, userId: String, reason: String?) {
    val client = owner.adminApi.apiClient
    client.client.request("/api/v1/admin/users/$userId/ban") {
        // A null reason is replaced by a fixed default text, so the request body always has a
        // reason.
        setBody(BanUserRequest(reason = reason ?: "Нарушение правил"))
        method = HttpMethod.Post
    }
    // State is read only after the request returns, so a request that throws leaves the detail
    // state unchanged.
    val currentWorkingData = owner.detailState.value
    val oldUserData: AdminUserDto? = currentWorkingData.user
    val updatedUserData: AdminUserDto? = if (oldUserData == null) {
        null
    } else {
        // The literal "now" is stored as bannedAt; no server timestamp is used.
        oldUserData.copy(bannedAt = "now")
    }
    owner.detailState.value = currentWorkingData.copy(
        user = updatedUserData
    )
}
