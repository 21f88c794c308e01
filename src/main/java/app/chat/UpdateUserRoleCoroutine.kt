/*
 * Changes a user's role with a PUT request, then copies the new role into the loaded detail user
 * instead of reloading it.
 */
package app.chat

import app.wire.dto.AdminUserDto
import app.wire.dto.ChangeRoleRequest
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.http.HttpMethod

internal suspend fun updateUserRole(owner: AdminUsersViewModel, userId: String, role: String) {
    val client = owner.adminApi.apiClient
    client.client.request("/api/v1/admin/users/$userId/role") {
        setBody(ChangeRoleRequest(role = role))
        method = HttpMethod.Put
    }
    // State is read only after the request returns, so a request that throws leaves the detail
    // state unchanged.
    val currentWorkingData = owner.detailState.value
    val oldUserData: AdminUserDto? = currentWorkingData.user
    // When no user is loaded, user stays null and only the rest of the state is copied over.
    val updatedUserData: AdminUserDto? = if (oldUserData == null) {
        null
    } else {
        oldUserData.copy(role = role)
    }
    owner.detailState.value = currentWorkingData.copy(
        user = updatedUserData
    )
}
