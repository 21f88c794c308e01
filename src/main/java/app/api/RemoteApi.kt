/*
 * Exposes feed and admin endpoints as suspend calls, each sent through the token client of the
 * shared ApiClient. Getters decode the response with Ktor's body() into their declared DTO type.
 */
package app.api

import app.wire.dto.AdminUserDto
import app.wire.dto.AdminUsersResponseDto
import app.wire.dto.DashboardStatsDto
import app.wire.dto.PostDto
import app.wire.dto.VerifyUserRequest

import com.midedor.shared.data.api.dto.PaginatedResponseDto

import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.put
import io.ktor.client.request.setBody

class RemoteApi(private val apiClient: ApiClient) {

    suspend fun getFeed(): PaginatedResponseDto<PostDto> =
        apiClient.tokenClient.get("/api/v1/feed").body()

    /**
     * The response is not read, so the call returns as soon as the request completes.
     */
    suspend fun deletePost(id: String) {
        apiClient.tokenClient.delete("/api/v1/posts/$id")
    }

    suspend fun getDashboard(): DashboardStatsDto =
        apiClient.tokenClient.get("/api/v1/admin/dashboard").body()

    /**
     * The search parameter is added only when it has text, so null, "" and "   " all request the
     * unfiltered list.
     */
    suspend fun getAdminUsers(search: String?): AdminUsersResponseDto =
        apiClient.tokenClient.get("/api/v1/admin/users") { if (!search.isNullOrBlank()) parameter("search", search) }.body()

    suspend fun getAdminUser(id: String): AdminUserDto =
        apiClient.tokenClient.get("/api/v1/admin/users/$id").body()

    /**
     * The status string goes in the request body, wrapped in VerifyUserRequest, and the response
     * is ignored.
     */
    suspend fun verifyUser(id: String, status: String) {
        apiClient.tokenClient.put("/api/v1/admin/users/$id/verify") {
            setBody(VerifyUserRequest(status))
        }
    }
}
