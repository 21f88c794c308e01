/*
 * Wraps the admin HTTP endpoints as suspend calls on the shared Ktor client from ApiClient. Read
 * calls turn the response body into DTOs. Write calls send a request body and return Unit without
 * reading the response. Paths are relative, so the host and body serialization depend on how
 * apiClient.httpClient is set up.
 */
package com.midedor.shared.data.api

import com.midedor.shared.data.api.dto.PaginatedResponseDto
import com.midedor.shared.wire.dto.AdminUserDto
import com.midedor.shared.wire.dto.AdminUsersResponseDto
import com.midedor.shared.wire.dto.BanUserRequest
import com.midedor.shared.wire.dto.ChangeRoleRequest
import com.midedor.shared.wire.dto.DashboardStatsDto
import com.midedor.shared.wire.dto.PostDto
import com.midedor.shared.wire.dto.VerifyUserRequest
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody

class AdminApi(private val apiClient: ApiClient) {

    suspend fun getDashboard(): DashboardStatsDto {
        return apiClient.httpClient.get("/api/v1/admin/dashboard").body()
    }

    suspend fun getUsers(search: String? = null): AdminUsersResponseDto {
        return apiClient.httpClient.get("/api/v1/admin/users") {
            // A null, empty or whitespace-only search omits the parameter entirely, which returns
            // the unfiltered user list.
            if (!search.isNullOrBlank()) parameter("search", search)
        }.body()
    }

    suspend fun getUserDetail(userId: String): AdminUserDto {
        return apiClient.httpClient.get("/api/v1/admin/users/$userId").body()
    }

    /**
     * The status defaults to "verified", and any other string is passed through unchecked.
     */
    suspend fun verifyUser(userId: String, status: String = "verified") {
        apiClient.httpClient.put("/api/v1/admin/users/$userId/verify") {
            setBody(VerifyUserRequest(status))
        }
    }

    suspend fun banUser(userId: String, reason: String? = null) {
        apiClient.httpClient.post("/api/v1/admin/users/$userId/ban") {
            // A null reason falls back to a fixed default text, so the ban body always carries a
            // reason.
            setBody(BanUserRequest(reason ?: "Нарушение правил"))
        }
    }

    suspend fun unbanUser(userId: String) {
        apiClient.httpClient.post("/api/v1/admin/users/$userId/unban") {
            // An empty map is still sent, so the request has an empty object body rather than
            // none.
            setBody(emptyMap<String, String>())
        }
    }

    suspend fun changeUserRole(userId: String, role: String) {
        apiClient.httpClient.put("/api/v1/admin/users/$userId/role") {
            setBody(ChangeRoleRequest(role))
        }
    }

    suspend fun getPosts(): PaginatedResponseDto<PostDto> {
        // This reads the general feed path rather than an admin one, and sends no paging
        // parameters.
        return apiClient.httpClient.get("/api/v1/feed").body()
    }

    suspend fun deletePost(postId: String) {
        apiClient.httpClient.delete("/api/v1/posts/$postId")
    }
}
