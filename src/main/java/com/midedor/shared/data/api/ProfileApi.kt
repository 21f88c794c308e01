/*
 * Wraps the server's profile, notification, push-token, consent, reporting and blocking endpoints
 * as suspend calls on the HTTP client held by the injected ApiClient. Each method builds one
 * request against a fixed path under /api/v1, sets both the request and socket timeout to
 * SHORT_REQUEST_TIMEOUT_MS for that call, may attach a request DTO as the body, and then either
 * decodes the reply into the declared return type or returns Unit. The methods share no state
 * besides that client and need no particular call order. Only the three DELETE calls check the
 * status code themselves, throwing IllegalStateException on a non-2xx reply.
 */
package com.midedor.shared.data.api

import com.midedor.shared.wire.dto.BlockUserRequest
import com.midedor.shared.wire.dto.BlockedUserDto
import com.midedor.shared.wire.dto.CreateReportRequest
import com.midedor.shared.wire.dto.CreateReportResponse
import com.midedor.shared.wire.dto.NotificationSettingsDto
import com.midedor.shared.wire.dto.PushTokenRequest
import com.midedor.shared.wire.dto.ReportTargetType
import com.midedor.shared.wire.dto.UpdateProfileRequest
import com.midedor.shared.wire.dto.UserDto

import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.isSuccess

/**
 * Holds no state of its own; the paths are relative, so they resolve against whatever defaults
 * apiClient.httpClient carries.
 */
class ProfileApi(private val apiClient: ApiClient) {

    suspend fun getProfile(): UserDto {
        val response = apiClient.httpClient.get("/api/v1/profile") {
            timeout {
                // The request timeout bounds the whole exchange and the socket timeout bounds
                // inactivity between packets; both use the same constant here and in every other
                // method of this class.
                requestTimeoutMillis = SHORT_REQUEST_TIMEOUT_MS
                socketTimeoutMillis = SHORT_REQUEST_TIMEOUT_MS
            }
        }
        // body() takes UserDto from the return type and decodes the reply; no status check
        // precedes it.
        return response.body()
    }

    /**
     * Each argument defaults to null, so a caller can pass only what changes; for example,
     * updateProfile(statusText = "away") leaves name and avatarUrl null in the
     * UpdateProfileRequest.
     */
    suspend fun updateProfile(
        name: String? = null,
        statusText: String? = null,
        avatarUrl: String? = null,
    ): UserDto {
        val response = apiClient.httpClient.put("/api/v1/profile") {
            timeout {
                requestTimeoutMillis = SHORT_REQUEST_TIMEOUT_MS
                socketTimeoutMillis = SHORT_REQUEST_TIMEOUT_MS
            }
            setBody(UpdateProfileRequest(name = name, statusText = statusText, avatarUrl = avatarUrl))
        }
        return response.body()
    }

    suspend fun getNotificationSettings(): NotificationSettingsDto {
        val response = apiClient.httpClient.get("/api/v1/profile/notifications") {
            timeout {
                requestTimeoutMillis = SHORT_REQUEST_TIMEOUT_MS
                socketTimeoutMillis = SHORT_REQUEST_TIMEOUT_MS
            }
        }
        return response.body()
    }

    /**
     * The whole settings object is sent, and the method returns the server's decoded reply rather
     * than echoing the settings argument.
     */
    suspend fun updateNotificationSettings(settings: NotificationSettingsDto): NotificationSettingsDto {
        val response = apiClient.httpClient.put("/api/v1/profile/notifications") {
            timeout {
                requestTimeoutMillis = SHORT_REQUEST_TIMEOUT_MS
                socketTimeoutMillis = SHORT_REQUEST_TIMEOUT_MS
            }
            setBody(settings)
        }
        return response.body()
    }

    /**
     * The platform value is a free-form String and the device fields are optional; the call
     * returns Unit and never reads the response.
     */
    suspend fun registerPushToken(
        token: String,
        platform: String,
        deviceId: String? = null,
        deviceName: String? = null,
    ) {
        apiClient.httpClient.post("/api/v1/profile/push-token") {
            timeout {
                requestTimeoutMillis = SHORT_REQUEST_TIMEOUT_MS
                socketTimeoutMillis = SHORT_REQUEST_TIMEOUT_MS
            }
            setBody(PushTokenRequest(token = token, platform = platform, deviceId = deviceId, deviceName = deviceName))
        }
    }

    /** Asks the server to prepare an export of the current user's data. */
    suspend fun requestDataExport() {
        // This call only triggers preparation; nothing in the reply is read, so the caller gets no
        // handle to the export from it.
        apiClient.httpClient.post("/api/v1/profile/export") {
            timeout {
                requestTimeoutMillis = SHORT_REQUEST_TIMEOUT_MS
                socketTimeoutMillis = SHORT_REQUEST_TIMEOUT_MS
            }
        }
    }

    /**
     * Deletes the current user's account; throws if the server does not
     * answer with a success status.
     */
    suspend fun deleteAccount() {
        val response = apiClient.httpClient.delete("/api/v1/profile") {
            timeout {
                requestTimeoutMillis = SHORT_REQUEST_TIMEOUT_MS
                socketTimeoutMillis = SHORT_REQUEST_TIMEOUT_MS
            }
        }
        // isSuccess is true for 200 through 299, so a 204 passes, while a 404 throws
        // IllegalStateException with the message "Delete account failed: HTTP 404".
        if (!response.status.isSuccess()) {
            error("Delete account failed: HTTP ${response.status.value}")
        }
    }

    /** Records consent for special-category data and returns the updated user. */
    suspend fun grantSpecialCategoryConsent(): UserDto {
        // This is a POST with no body; the reply is decoded as UserDto.
        val response = apiClient.httpClient.post("/api/v1/profile/special-category-consent") {
            timeout {
                requestTimeoutMillis = SHORT_REQUEST_TIMEOUT_MS
                socketTimeoutMillis = SHORT_REQUEST_TIMEOUT_MS
            }
        }
        return response.body()
    }

    /** Revokes consent for special-category data. */
    suspend fun revokeSpecialCategoryConsent() {
        val response = apiClient.httpClient.delete("/api/v1/profile/special-category-consent") {
            timeout {
                requestTimeoutMillis = SHORT_REQUEST_TIMEOUT_MS
                socketTimeoutMillis = SHORT_REQUEST_TIMEOUT_MS
            }
        }
        // This uses the same 2xx rule as deleteAccount, and it returns Unit instead of the updated
        // user that the grant call returns.
        if (!response.status.isSuccess()) {
            error("Revoke special-category consent failed: HTTP ${response.status.value}")
        }
    }

    /** Files a report against content. */
    suspend fun reportContent(
        targetType: ReportTargetType,
        targetId: String,
        reason: String,
    ): CreateReportResponse {
        val response = apiClient.httpClient.post("/api/v1/reports") {
            timeout {
                requestTimeoutMillis = SHORT_REQUEST_TIMEOUT_MS
                socketTimeoutMillis = SHORT_REQUEST_TIMEOUT_MS
            }
            // The targetType, targetId and reason values are sent unchanged in the body, and the
            // reply is decoded as CreateReportResponse.
            setBody(CreateReportRequest(targetType = targetType, targetId = targetId, reason = reason))
        }
        return response.body()
    }

    /** Blocks another user. */
    suspend fun blockUser(userId: String, reason: String? = null) {
        // The blocked user's id travels in the path and the optional reason travels in the body,
        // so a null reason still sends a BlockUserRequest body.
        apiClient.httpClient.post("/api/v1/profile/blocks/$userId") {
            timeout {
                requestTimeoutMillis = SHORT_REQUEST_TIMEOUT_MS
                socketTimeoutMillis = SHORT_REQUEST_TIMEOUT_MS
            }
            setBody(BlockUserRequest(reason = reason))
        }
    }

    /** Removes a block. */
    suspend fun unblockUser(userId: String) {
        val response = apiClient.httpClient.delete("/api/v1/profile/blocks/$userId") {
            timeout {
                requestTimeoutMillis = SHORT_REQUEST_TIMEOUT_MS
                socketTimeoutMillis = SHORT_REQUEST_TIMEOUT_MS
            }
        }
        // This uses the same 2xx check as deleteAccount, so any other status throws
        // IllegalStateException naming the code.
        if (!response.status.isSuccess()) {
            error("Unblock user failed: HTTP ${response.status.value}")
        }
    }

    /** Lists the users the caller has blocked. */
    suspend fun listBlockedUsers(): List<BlockedUserDto> {
        val response = apiClient.httpClient.get("/api/v1/profile/blocks") {
            timeout {
                requestTimeoutMillis = SHORT_REQUEST_TIMEOUT_MS
                socketTimeoutMillis = SHORT_REQUEST_TIMEOUT_MS
            }
        }
        // The reply is decoded as List<BlockedUserDto>, so an empty list from the server gives an
        // empty result rather than an error.
        return response.body()
    }
}
