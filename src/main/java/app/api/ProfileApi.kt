/*
 * Wraps the profile endpoints of the HTTP API: profile, special-category consent, account
 * deletion, notification settings, data export, push tokens, blocks and reports. Each method reads
 * the token client from the ApiClient, builds a request for a fixed path with
 * HashCombiner.createRequest, and applies a timeout preset plus any body and method. Calls that
 * set no method go through HashCombiner.statementForGet or statementForPost, while calls that set
 * Put, Delete or Post wrap the builder in an HttpStatement directly. The class holds no state
 * besides the ApiClient, so its calls need no particular order.
 */
package app.api

import app.hash.HashCombiner
import app.wire.dto.BlockUserRequest
import app.wire.dto.BlockedUserDto
import app.wire.dto.CreateReportRequest
import app.wire.dto.CreateReportResponse
import app.wire.dto.NotificationSettingsDto
import app.wire.dto.PushTokenRequest
import app.wire.dto.UpdateProfileRequest
import app.wire.dto.UserDto
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess

/** Profile, notifications, privacy, push token, and moderation helpers. */
class ProfileApi(
    private val apiClient: ApiClient,
) {

    /* ----- profile ----- */

    /** `GET /api/v1/profile`. */
    suspend fun getProfile(): UserDto {
        // The token client is read from apiClient on every call rather than kept in this class.
        val tokenClient = apiClient.tokenClient
        val req = HashCombiner.createRequest("/api/v1/profile").apply {
            // The argument selects the timeout preset applied to this request.
            timeout(ClientConfigurator(16))
        }
        // The same builder is passed in both request positions. The executed response is
        // deserialized into UserDto by body().
        return HashCombiner.statementForGet(HttpMethod.Companion, req, req, tokenClient)
            .execute()
            .body()
    }

    /**
     * `PUT /api/v1/profile` — updates display name, status message and avatar URL.
     * Returns the updated [UserDto].
     */
    suspend fun updateProfile(
        displayName: String?,
        statusMessage: String?,
        avatarUrl: String?,
    ): UserDto {
        val tokenClient = apiClient.tokenClient
        val req = HashCombiner.createRequest("/api/v1/profile").apply {
            timeout(ClientConfigurator(19))
            // Each argument is copied into UpdateProfileRequest unchanged, nulls included.
            setBody(
                UpdateProfileRequest(
                    displayName = displayName,
                    statusMessage = statusMessage,
                    avatarUrl = avatarUrl,
                )
            )
            // The method must be set here because HttpStatement is built straight from this
            // builder, not through statementForGet or statementForPost.
            method = HttpMethod.Put
        }
        return HttpStatement(req, tokenClient)
            .execute()
            .body()
    }

    /** `POST /api/v1/profile/special-category-consent` — returns the updated [UserDto]. */
    suspend fun getSpecialCategoryConsent(): UserDto {
        val tokenClient = apiClient.tokenClient
        // This path is shared with revokeSpecialCategoryConsent. A POST here grants consent and a
        // DELETE removes it.
        val req = HashCombiner.createRequest(PROFILE_SPECIAL_CONSENT_PATH).apply {
            timeout(ClientConfigurator(17))
        }
        // No body is set; the answer is read as the updated user.
        return HashCombiner.statementForPost(HttpMethod.Companion, req, req, tokenClient)
            .execute()
            .body()
    }

    /**
     * Sends DELETE to the consent path and returns nothing. A status outside 2xx throws
     * IllegalStateException carrying the code, for example "HTTP 404".
     */
    suspend fun revokeSpecialCategoryConsent() {
        val tokenClient = apiClient.tokenClient
        val req = HashCombiner.createRequest(PROFILE_SPECIAL_CONSENT_PATH).apply {
            timeout(ClientConfigurator(13))
            method = HttpMethod.Delete
        }
        val resp = HttpStatement(req, tokenClient)
            .execute()
        // isSuccess is true only for status values 200 through 299.
        if (!resp.status.isSuccess()) {
            error("Revoke special-category consent failed: HTTP ${resp.status.value}")
        }
    }

    /**
     * Sends DELETE to the bare profile path and follows the same failure rule as revoking consent.
     */
    suspend fun deleteAccount() {
        val tokenClient = apiClient.tokenClient
        val req = HashCombiner.createRequest(PROFILE_PATH).apply {
            timeout(ClientConfigurator(9))
            method = HttpMethod.Delete
        }
        val resp = HttpStatement(req, tokenClient)
            .execute()
        if (!resp.status.isSuccess()) {
            error("Delete account failed: HTTP ${resp.status.value}")
        }
    }

    /* ----- notifications ----- */

    /** `GET /api/v1/profile/notifications`. */
    suspend fun getNotificationSettings(): NotificationSettingsDto {
        val tokenClient = apiClient.tokenClient
        val req = HashCombiner.createRequest("/api/v1/profile/notifications").apply {
            timeout(ClientConfigurator(14))
        }
        return HashCombiner.statementForGet(HttpMethod.Companion, req, req, tokenClient)
            .execute()
            .body()
    }

    /**
     * `PUT /api/v1/profile/notifications` — sends the whole settings object and returns the
     * settings the server answers with.
     */
    suspend fun updateNotificationSettings(settings: NotificationSettingsDto): NotificationSettingsDto {
        val tokenClient = apiClient.tokenClient
        val req = HashCombiner.createRequest("/api/v1/profile/notifications").apply {
            timeout(ClientConfigurator(10))
            // The whole settings object is sent. The returned value is the server's answer, which
            // may differ from the one sent.
            setBody(settings)
            method = HttpMethod.Put
        }
        return HttpStatement(req, tokenClient)
            .execute()
            .body()
    }

    /* ----- export / push ----- */

    /** `POST /api/v1/profile/export` — requests a data export; the response status is not checked. */
    suspend fun exportData() {
        val tokenClient = apiClient.tokenClient
        val req = HashCombiner.createRequest(PROFILE_EXPORT_PATH).apply {
            timeout(ClientConfigurator(18))
            method = HttpMethod.Post
        }
        // The response is dropped, so the caller learns nothing about the outcome.
        HttpStatement(req, tokenClient).execute()
    }

    /** `POST /api/v1/profile/push-token` — registers a push token for this device. */
    suspend fun registerPushToken(token: String, platform: String, deviceId: String? = null) {
        val tokenClient = apiClient.tokenClient
        val req = HashCombiner.createRequest(PROFILE_PUSH_TOKEN_PATH).apply {
            timeout(ClientConfigurator(20))
            // deviceId defaults to null and is passed into PushTokenRequest as is.
            setBody(PushTokenRequest(token = token, platform = platform, deviceId = deviceId))
            method = HttpMethod.Post
        }
        HttpStatement(req, tokenClient).execute()
        // The response status is not checked.
    }

    /* ----- blocks ----- */

    /** `GET /api/v1/profile/blocks` — list of blocked users. */
    suspend fun getBlockedUsers(): List<BlockedUserDto> {
        val tokenClient = apiClient.tokenClient
        val req = HashCombiner.createRequest(PROFILE_BLOCKS_PATH).apply {
            timeout(ClientConfigurator(15))
        }
        // The body is read as a list of BlockedUserDto. Deserialization decides what an empty
        // answer yields.
        return HashCombiner.statementForGet(HttpMethod.Companion, req, req, tokenClient)
            .execute()
            .body()
    }

    /** `POST /api/v1/profile/blocks/{blockedUserId}` — the response status is not checked. */
    suspend fun blockUser(blockedUserId: String, reason: String? = null) {
        val tokenClient = apiClient.tokenClient
        // The id becomes one more path segment, for example "abc" gives
        // "/api/v1/profile/blocks/abc".
        val req = HashCombiner.createRequest("$PROFILE_BLOCKS_PATH/$blockedUserId").apply {
            timeout(ClientConfigurator(8))
            // A body is sent even when reason is null, holding a BlockUserRequest whose reason is
            // null.
            setBody(BlockUserRequest(reason = reason))
            method = HttpMethod.Post
        }
        HttpStatement(req, tokenClient).execute()
    }

    /** `DELETE /api/v1/profile/blocks/{blockedUserId}`. */
    suspend fun unblockUser(blockedUserId: String) {
        val tokenClient = apiClient.tokenClient
        val req = HashCombiner.createRequest("$PROFILE_BLOCKS_PATH/$blockedUserId").apply {
            timeout(ClientConfigurator(11))
            method = HttpMethod.Delete
        }
        val resp = HttpStatement(req, tokenClient)
            .execute()
        // A status outside 200..299 raises IllegalStateException through error(), unlike
        // blockUser, which ignores its response.
        if (!resp.status.isSuccess()) {
            error("Unblock user failed: HTTP ${resp.status.value}")
        }
    }

    /* ----- reports ----- */

    /** `POST /api/v1/reports`. */
    suspend fun createReport(
        targetType: CreateReportRequest.ReportTargetType,
        targetId: String,
        reason: String,
    ): CreateReportResponse {
        val tokenClient = apiClient.tokenClient
        val req = HashCombiner.createRequest("/api/v1/reports").apply {
            timeout(ClientConfigurator(12))
            setBody(
                CreateReportRequest(
                    targetType = targetType,
                    targetId = targetId,
                    reason = reason,
                )
            )
        }
        // No method is set on the builder, so the request kind comes only from statementForPost,
        // as in getSpecialCategoryConsent.
        return HashCombiner.statementForPost(HttpMethod.Companion, req, req, tokenClient)
            .execute()
            .body()
    }

    /**
     * PROFILE_PATH holds the same value as the literal used by getProfile and updateProfile, so a
     * change to the profile path has to be made in all three places.
     */
    private companion object {
        const val PROFILE_PATH = "/api/v1/profile"
        const val PROFILE_EXPORT_PATH = "/api/v1/profile/export"
        const val PROFILE_SPECIAL_CONSENT_PATH = "/api/v1/profile/special-category-consent"
        const val PROFILE_PUSH_TOKEN_PATH = "/api/v1/profile/push-token"
        /**
         * This base path serves both the list request and the per-user block and unblock paths
         * built from it.
         */
        const val PROFILE_BLOCKS_PATH = "/api/v1/profile/blocks"
    }
}
