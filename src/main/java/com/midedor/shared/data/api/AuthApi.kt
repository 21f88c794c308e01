/*
 * Wraps the server's authentication endpoints in suspend calls over the HTTP clients held by
 * ApiClient. Each call builds a wire DTO as the request body and either decodes the response body
 * or returns nothing. Only login and refresh check the status code themselves and throw on
 * failure. Refresh goes through refreshHttpClient, not httpClient. After new tokens are stored in
 * tokenStorage, the tokens cached on ApiClient must be cleared so later requests pick them up.
 * deleteAllOtherSessions follows that order: refresh, store both tokens, clear the cache, then
 * retry once.
 */
package com.midedor.shared.data.api

import com.midedor.shared.wire.dto.AcknowledgeCredentialsRequest
import com.midedor.shared.wire.dto.AuthResponseDto
import com.midedor.shared.wire.dto.ChangePasswordRequest
import com.midedor.shared.wire.dto.DeviceInfoDto
import com.midedor.shared.wire.dto.LoginRequest
import com.midedor.shared.wire.dto.LogoutRequest
import com.midedor.shared.wire.dto.PendingCredentialsDto
import com.midedor.shared.wire.dto.RefreshRequest
import com.midedor.shared.wire.dto.RegisterRequest
import com.midedor.shared.wire.dto.RegisterResponseDto
import com.midedor.shared.wire.dto.SessionDto
import com.midedor.shared.wire.dto.TokensDto

import io.ktor.client.call.body
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.network.sockets.SocketTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.timeout
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType

class AuthApi(private val apiClient: ApiClient) {

    suspend fun register(name: String, identifier: String): RegisterResponseDto {
        val isEmail = identifier.contains("@")
        val request = RegisterRequest(
            name = name,
            email = if (isEmail) identifier else null,
            phone = if (isEmail) null else identifier,
        )
        return apiClient.httpClient.post("/api/v1/auth/register") {
            setBody(request)
        }.body()
    }

    /**
     * Returns null instead of throwing on a request, connect or socket timeout, with both limits
     * set to SHORT_REQUEST_TIMEOUT_MS. It also returns null when an exception message starts with
     * "Error " or "HTTP "; any other exception propagates.
     */
    suspend fun getPendingCredentials(userId: String): PendingCredentialsDto? {
        return try {
            apiClient.httpClient.get("/api/v1/auth/pending-credentials") {
                timeout {
                    requestTimeoutMillis = SHORT_REQUEST_TIMEOUT_MS
                    socketTimeoutMillis = SHORT_REQUEST_TIMEOUT_MS
                }
                parameter("userId", userId)
            }.body<PendingCredentialsDto?>()
        } catch (e: HttpRequestTimeoutException) {
            null
        } catch (e: ConnectTimeoutException) {
            null
        } catch (e: SocketTimeoutException) {
            null
        } catch (e: Exception) {
            // Only the message prefix separates failures treated as "no pending credentials" from
            // errors that are rethrown.
            if (e.message?.startsWith("Error ") == true || e.message?.startsWith("HTTP ") == true) {
                null
            } else throw e
        }
    }

    suspend fun acknowledgeCredentials(userId: String) {
        apiClient.httpClient.post("/api/v1/auth/acknowledge-credentials") {
            setBody(AcknowledgeCredentialsRequest())
            parameter("userId", userId)
        }
    }

    suspend fun login(
        identifier: String,
        password: String,
        deviceInfo: DeviceInfoDto? = null
    ): AuthResponseDto {
        // Chooses between email and phone by the same "@" rule as register.
        val isEmail = identifier.contains("@")
        val request = LoginRequest(
            email = if (isEmail) identifier else null,
            phone = if (isEmail) null else identifier,
            password = password,
            deviceInfo = deviceInfo
        )
        val response = apiClient.httpClient.post("/api/v1/auth/login") {
            setBody(request)
        }
        // Any status below 400 decodes as AuthResponseDto. For 401, say, the body text is read,
        // falling back to "" if reading fails, and the exception carries the extracted message or
        // the fixed default text.
        if (response.status.value < 400) {
            return response.body()
        }
        val body = try { response.bodyAsText() } catch (_: Exception) { "" }
        throw Exception(extractErrorMessage(body) ?: "Ошибка авторизации")
    }

    suspend fun deleteAllOtherSessions() {
        val response = apiClient.httpClient.delete("/api/v1/auth/sessions")
        // Returns after the first call unless the status is exactly 409 and WWW-Authenticate
        // mentions invalid_token.
        if (response.status.value != 409 || !response.headers["WWW-Authenticate"].wantsRefresh()) return

        // Refresh the tokens once and retry the request.
        val storage = apiClient.tokenStorage
        // With no stored refresh token there is nothing to refresh, so no retry happens.
        val refreshToken = storage.getRefreshToken() ?: return
        // Any failure of the refresh ends the method quietly, without a retry.
        try {
            val tokens = refresh(refreshToken)
            // Both tokens are saved before the cache is cleared, so the retry carries the new
            // access token.
            storage.saveAccessToken(tokens.accessToken)
            storage.saveRefreshToken(tokens.refreshToken)
            clearCachedTokens()
        } catch (_: InvalidRefreshTokenException) {
            return
        } catch (_: Exception) {
            return
        }
        // The request is retried only once, and its result is not checked.
        apiClient.httpClient.delete("/api/v1/auth/sessions")
    }

    /** After the stored tokens change hands (login, logout), so no request goes out with the old ones. */
    fun clearCachedTokens() = apiClient.clearCachedTokens()

    /**
     * Thrown by refresh when the server rejects the refresh token itself (400, 401 or 403).
     */
    class InvalidRefreshTokenException(message: String) : Exception(message)

    /**
     * Matches case-insensitively. A null header gives false; "Bearer error=\"INVALID_TOKEN\""
     * gives true.
     */
    private fun String?.wantsRefresh(): Boolean {
        if (this == null) return false
        return "invalid_token" in lowercase()
    }

    @Throws(InvalidRefreshTokenException::class)
    suspend fun refresh(refreshToken: String): TokensDto {
        val response = apiClient.refreshHttpClient.post("/api/v1/auth/refresh") {
            setBody(RefreshRequest(refreshToken))
        }
        val status = response.status.value
        when (status) {
            // Any other status of 400 or above becomes a plain Exception; for example, 500 gives
            // "Refresh failed: 500".
            400, 401, 403 -> throw InvalidRefreshTokenException("Refresh rejected by server: $status")
            else -> if (status >= 400) throw Exception("Refresh failed: $status")
        }
        return response.body()
    }

    suspend fun logout(refreshToken: String? = null) {
        apiClient.httpClient.post("/api/v1/auth/logout") {
            // The JSON content type and body are set only when a token is passed; otherwise the
            // post goes out with no body.
            if (refreshToken != null) {
                contentType(ContentType.Application.Json)
                setBody(LogoutRequest(refreshToken))
            }
        }
    }

    suspend fun getSessions(): List<SessionDto> {
        return apiClient.httpClient.get("/api/v1/auth/sessions").body()
    }

    suspend fun deleteSession(sessionId: String) {
        apiClient.httpClient.delete("/api/v1/auth/sessions/$sessionId")
    }

    suspend fun changePassword(oldPassword: String, newPassword: String) {
        apiClient.httpClient.post("/api/v1/auth/change-password") {
            // oldPassword travels as the currentPassword field.
            setBody(ChangePasswordRequest(currentPassword = oldPassword, newPassword = newPassword))
        }
    }
}
