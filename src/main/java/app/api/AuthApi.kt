/*
 * Wraps the server's authentication endpoints as suspend calls over the injected ApiClient. Login
 * and registration fill either the email or the phone field, depending on whether the identifier
 * contains "@". Login, registration and password change turn any status of 400 or above into an
 * Exception. That Exception carries the message extracted from the response body, or a fixed
 * fallback text. Refresh tells outright rejections apart from other failures, and the
 * pending-credentials lookup returns null on timeouts; apiClient is the only state the class
 * holds.
 */
package app.api

import app.wire.dto.AcknowledgeCredentialsRequest
import app.wire.dto.AuthResponseDto
import app.wire.dto.ChangePasswordRequest
import app.wire.dto.DeviceInfoDto
import app.wire.dto.LoginRequest
import app.wire.dto.LogoutRequest
import app.wire.dto.PendingCredentialsDto
import app.wire.dto.RefreshRequest
import app.wire.dto.RegisterRequest
import app.wire.dto.RegisterResponseDto
import app.wire.dto.SessionDto
import app.wire.dto.TokensDto
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.contentType

class AuthApi(private val apiClient: ApiClient) {

    suspend fun login(identifier: String, password: String, deviceInfo: DeviceInfoDto): AuthResponseDto {
        val isEmail = identifier.contains("@")
        val request = LoginRequest(
            email = if (isEmail) identifier else null,
            phone = if (isEmail) null else identifier,
            password = password,
            deviceInfo = deviceInfo,
        )

        val response = apiClient.tokenClient.post("/api/v1/auth/login") { setBody(request) }
        if (response.status.value >= 400) {
            // If the body can't be read it becomes an empty string, so the call still ends in the
            // thrown Exception, with the fallback text whenever no message is extracted.
            val body = try { response.bodyAsText() } catch (_: Exception) { "" }
            throw Exception(ErrorMessages.extractErrorMessage(body) ?: "Ошибка авторизации")
        }

        // This line is reached only for statuses below 400, and the body is decoded as
        // AuthResponseDto.
        return response.body()
    }

    suspend fun register(name: String?, contact: String): RegisterResponseDto {
        // This uses the same "@" rule as login, so the contact fills exactly one of email and
        // phone.
        val isEmail = contact.contains("@")
        val request = RegisterRequest(
            name = name,
            email = if (isEmail) contact else null,
            phone = if (isEmail) null else contact,
        )

        val response = apiClient.tokenClient.post("/api/v1/auth/register") { setBody(request) }
        if (response.status.value >= 400) {
            val body = try { response.bodyAsText() } catch (_: Exception) { "" }
            throw Exception(ErrorMessages.extractErrorMessage(body) ?: "Ошибка регистрации")
        }
        return response.body()
    }

    suspend fun acknowledgeCredentials(userId: String) {
        apiClient.tokenClient.post("/api/v1/auth/acknowledge-credentials") {
            setBody(AcknowledgeCredentialsRequest())
            // The userId goes out as a query parameter, and the body is a no-argument
            // AcknowledgeCredentialsRequest.
            parameter("userId", userId)
        }
    }

    suspend fun getPendingCredentials(userId: String): PendingCredentialsDto? {
        // Timeouts and HTTP errors yield null instead of failing the caller.
        return try {
            apiClient.tokenClient.get("/api/v1/auth/pending-credentials") {
                // The 8-second cap applies to this request alone; when it expires, the first catch
                // below turns the timeout into null.
                timeout { requestTimeoutMillis = 8_000 }
                parameter("userId", userId)
            }.body()
        } catch (_: io.ktor.client.plugins.HttpRequestTimeoutException) {
            null
        } catch (_: io.ktor.client.network.sockets.ConnectTimeoutException) {
            null
        } catch (_: io.ktor.client.network.sockets.SocketTimeoutException) {
            null
        } catch (e: Exception) {
            // Only swallow HTTP errors — rethrow anything else
            if (e.message?.startsWith("Error ") == true || e.message?.startsWith("HTTP ") == true) null
            else throw e
        }
    }

    suspend fun changePassword(currentPassword: String, newPassword: String) {
        val response = apiClient.tokenClient.post("/api/v1/auth/change-password") {
            setBody(ChangePasswordRequest(currentPassword, newPassword))
        }
        if (response.status.value >= 400) {
            val body = try { response.bodyAsText() } catch (_: Exception) { "" }
            throw Exception(ErrorMessages.extractErrorMessage(body) ?: "Ошибка смены пароля")
        }
    }

    suspend fun getSessions(): List<SessionDto> {
        return apiClient.tokenClient.get("/api/v1/auth/sessions").body()
    }

    suspend fun deleteSession(sessionId: String) {
        apiClient.tokenClient.delete("/api/v1/auth/sessions/$sessionId")
    }



    suspend fun refreshTokens(refreshToken: String): TokensDto {
        // Refresh goes through the plain client, not tokenClient.
        val response = apiClient.client.post("/api/v1/auth/refresh") {
            setBody(RefreshRequest(refreshToken = refreshToken))
        }
        // Branches are checked in order, so 400, 401 and 403 throw RefreshRejectedException and
        // never reach the range branch. A 404 or 500 matches only the range and throws a plain
        // Exception, while 200 matches neither branch and falls through to decoding.
        when (response.status.value) {
            400, 401, 403 -> throw RefreshRejectedException("Refresh rejected by server: ${response.status.value}")
            in 400..Int.MAX_VALUE -> throw Exception("Refresh failed: ${response.status.value}")
        }
        return response.body()
    }

    suspend fun logout(refreshToken: String?) {
        apiClient.tokenClient.post("/api/v1/auth/logout") {
            // With a null refreshToken, the logout request is posted with no body and no explicit
            // content type.
            if (refreshToken != null) {
                contentType(io.ktor.http.ContentType.Application.Json)
                setBody(LogoutRequest(refreshToken = refreshToken))
            }
        }
    }
}
