/*
 * ChatApi sends the channel and message REST calls for /api/v1 through the Ktor client held by the
 * shared ApiClient. Each method makes one request with its own per-request timeout and decodes the
 * response body into wire DTOs. Failures are handled in three ways. The two channel-list methods
 * turn 401/403 into a FeedUiState built from authMessage. Some methods throw a generic Exception
 * on any status of 400 or above. The rest decode the body without looking at the status. The class
 * keeps no state beyond api, so its calls need no set order.
 */
package app.api

import app.wire.dto.ChannelDto
import app.wire.dto.ChannelHashtagDto
import app.wire.dto.EditMessageRequest
import app.wire.dto.ForwardMessageRequest
import app.wire.dto.MediaMetadataDto
import app.wire.dto.MessageDto
import app.wire.dto.MessageReaderDto
import app.wire.dto.NotificationsMuteResponse
import app.wire.dto.ReadReceiptRequest
import app.wire.dto.SendMediaMetadataDto
import app.wire.dto.SendMessageRestRequest
import com.midedor.shared.data.api.dto.PaginatedResponseDto
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType

/**
 * REST-методы чатов и сообщений (через общий [ApiClient]).
 */
class ChatApi(private val api: ApiClient) {

    /**
     * Fetches all channels in one unpaginated request and decodes them as a plain list, unlike
     * getChannelsPage, which returns a paginated wrapper.
     */
    suspend fun listChats(): List<ChannelDto> {
        val response = api.client.get("/api/v1/channels") {
            timeout { requestTimeoutMillis = 23_000 }
        }
        when (response.status.value) {
            401, 403 -> {
                // The body is read only to choose the auth message. If reading fails, the empty
                // string falls through to the generic authorization text.
                val body = try {
                    response.bodyAsText()
                } catch (e: Exception) {
                    ""
                }
                // 401 and 403 are handled before the generic status check. So an auth failure
                // never ends up as the plain load-error exception below.
                throw FeedUiState(authMessage(body))
            }
        }
        if (response.status.value >= 400) {
            throw Exception("Не удалось загрузить чаты")
        }
        return response.body()
    }

    /** Постраничный список чатов. */
    suspend fun getChannelsPage(limit: Int, cursor: String?): PaginatedResponseDto<ChannelDto> {
        val response = api.client.get("/api/v1/channels") {
            timeout { requestTimeoutMillis = 19_000 }
            // The limit is clamped before it is sent: 0 becomes 1, 200 becomes 50, and 20 stays
            // 20.
            parameter("limit", limit.coerceIn(1, 50))
            // No cursor parameter is sent when cursor is null, which requests the first page.
            if (cursor != null) parameter("cursor", cursor)
        }
        when (response.status.value) {
            401, 403 -> {
                val body = try {
                    response.bodyAsText()
                } catch (e: Exception) {
                    ""
                }
                throw FeedUiState(authMessage(body))
            }
        }
        if (response.status.value >= 400) {
            throw Exception("Не удалось загрузить чаты")
        }
        return response.body()
    }

    /**
     * Does a case-insensitive substring match on the error body. A body containing "PENDING" or
     * "Verification" gives the awaiting-verification text. Any other body, including an empty one,
     * gives the authorization-required text.
     */
    private fun authMessage(body: String): String {
        val pending = body.contains("pending", ignoreCase = true) ||
            body.contains("verification", ignoreCase = true)
        return if (pending) {
            "Аккаунт ожидает верификации администратором"
        } else {
            "Необходима авторизация"
        }
    }

    /**
     * Unlike getChannelsPage, the limit here is passed through unclamped. tag has no default, so
     * callers must pass null explicitly to leave it out.
     */
    suspend fun getMessages(
        channelId: String,
        cursor: String? = null,
        limit: Int = 50,
        tag: String?,
        aroundMessageId: String? = null,
    ): PaginatedResponseDto<MessageDto> {
        val response = api.client.get("/api/v1/channels/$channelId/messages") {
            timeout { requestTimeoutMillis = 25_000 }
            cursor?.let { parameter("cursor", it) }
            parameter("limit", limit)
            if (tag != null) {
                parameter("tag", tag)
            }
            if (aroundMessageId != null) {
                parameter("aroundMessageId", aroundMessageId)
            }
        }
        // There is no status check here, so an error response surfaces only as whatever body
        // decoding does with it.
        return response.body()
    }

    /**
     * The response is discarded, so this method does not report a rejected status.
     */
    suspend fun markAsRead(channelId: String, lastReadMessageId: String) {
        api.client.put("/api/v1/channels/$channelId/read") {
            timeout { requestTimeoutMillis = 16_000 }
            setBody(ReadReceiptRequest(lastReadMessageId))
        }
    }

    /**
     * Adding and removing a reaction use the same path. Only the HTTP method differs, and the
     * emoji travels in a JSON body map.
     */
    suspend fun addReaction(channelId: String, messageId: String, emoji: String) {
        api.client.post("/api/v1/channels/$channelId/messages/$messageId/reactions") {
            timeout { requestTimeoutMillis = 17_000 }
            setBody(mapOf("emoji" to emoji))
        }
    }

    suspend fun removeReaction(channelId: String, messageId: String, emoji: String) {
        // The DELETE carries a body with the emoji, mirroring addReaction.
        api.client.delete("/api/v1/channels/$channelId/messages/$messageId/reactions") {
            timeout { requestTimeoutMillis = 18_000 }
            setBody(mapOf("emoji" to emoji))
        }
    }

    /**
     * Returns the pinned message as the server sends it back, with no status check before
     * decoding.
     */
    suspend fun pinMessage(channelId: String, messageId: String): MessageDto {
        return api.client.post("/api/v1/channels/$channelId/messages/$messageId/pin") {
            timeout { requestTimeoutMillis = 13_000 }
        }.body()
    }

    suspend fun unpinMessage(channelId: String, messageId: String) {
        val response = api.client.delete("/api/v1/channels/$channelId/messages/$messageId/pin") {
            timeout { requestTimeoutMillis = 12_000 }
        }
        // Unpinning returns no data, so the status check is the only way a failure reaches the
        // caller.
        if (response.status.value >= 400) {
            throw Exception("Не удалось открепить сообщение")
        }
    }

    /**
     * Sends only the new content and returns the edited message decoded from the response.
     */
    suspend fun editMessage(channelId: String, messageId: String, content: String): MessageDto {
        return api.client.patch("/api/v1/channels/$channelId/messages/$messageId") {
            timeout { requestTimeoutMillis = 22_000 }
            setBody(EditMessageRequest(content = content))
        }.body()
    }

    suspend fun deleteMessage(channelId: String, messageId: String) {
        val response = api.client.delete("/api/v1/channels/$channelId/messages/$messageId") {
            timeout { requestTimeoutMillis = 20_000 }
        }
        // Any status of 400 or above is thrown as a generic delete-failure exception.
        if (response.status.value >= 400) {
            throw Exception("Не удалось удалить сообщение")
        }
    }

    /**
     * The path names the source channel and message, while the destination goes in the body. The
     * result is the message created by forwarding.
     */
    suspend fun forwardMessage(channelId: String, messageId: String, targetChannelId: String): MessageDto {
        return api.client.post("/api/v1/channels/$channelId/messages/$messageId/forward") {
            timeout { requestTimeoutMillis = 10_000 }
            setBody(ForwardMessageRequest(targetChannelId))
        }.body()
    }

    suspend fun getChannel(channelId: String): ChannelDto {
        val response = api.client.get("/api/v1/channels/$channelId") {
            timeout { requestTimeoutMillis = 24_000 }
        }
        return response.body()
    }

    suspend fun getPinnedMessages(channelId: String): List<MessageDto> {
        return api.client.get("/api/v1/channels/$channelId/pinned") {
            timeout { requestTimeoutMillis = 21_000 }
        }.body()
    }

    suspend fun getMessageReaders(channelId: String, messageId: String): List<MessageReaderDto> {
        return api.client.get("/api/v1/channels/$channelId/messages/$messageId/readers") {
            timeout { requestTimeoutMillis = 26_000 }
        }.body()
    }

    suspend fun getChannelHashtags(channelId: String): List<ChannelHashtagDto> {
        return api.client.get("/api/v1/channels/$channelId/hashtags") {
            timeout { requestTimeoutMillis = 11_000 }
        }.body()
    }

    /**
     * Optional text fields default to empty strings rather than null, so they are always present
     * in the request object. Only mediaMetadata may be null.
     */
    suspend fun sendMessage(
        channelId: String,
        content: String,
        type: String = "text",
        mediaUrl: String = "",
        replyToId: String = "",
        mediaMetadata: MediaMetadataDto? = null,
        videoFormat: String = "",
        clientNonce: String = "",
        transcodeId: String = "",
    ): MessageDto {
        val response = api.client.post("/api/v1/channels/$channelId/messages") {
            timeout { requestTimeoutMillis = 15_000 }
            setBody(
                SendMessageRestRequest(
                    content = content,
                    type = type,
                    mediaUrl = mediaUrl,
                    replyToId = replyToId,
                    mediaMetadata = mediaMetadata?.let {
                        // Copies the caller's metadata field by field into the send DTO. A null
                        // mediaMetadata stays null through the let.
                        SendMediaMetadataDto(
                            durationMs = it.durationMs,
                            waveform = it.waveform,
                            fileName = it.fileName,
                            fileSize = it.fileSize,
                            mimeType = it.mimeType,
                            width = it.width,
                            height = it.height,
                            thumbnailUrl = it.thumbnailUrl,
                        )
                    },
                    videoFormat = videoFormat,
                    clientNonce = clientNonce,
                    transcodeId = transcodeId,
                ),
            )
        }
        return response.body()
    }

    suspend fun createDirectChannel(userId: String): ChannelDto {
        // The user id goes into the URL query as user_id, not into a body.
        val response = api.client.post("/api/v1/direct") {
            timeout { requestTimeoutMillis = 9_000 }
            url {
                parameters.append("user_id", userId)
            }
        }
        // Any status of 400 or above is thrown as a generic exception before decoding, so the
        // caller never gets a half-decoded channel.
        if (response.status.value >= 400) {
            throw Exception("Не удалось создать диалог")
        }
        return response.body()
    }

    suspend fun setNotificationsMute(channelId: String, mutedUntil: String?): NotificationsMuteResponse {
        val response = api.client.patch("/api/v1/channels/$channelId/notifications-mute") {
            timeout { requestTimeoutMillis = 14_000 }
            // The content type is set to JSON explicitly so that the map body is serialized as
            // JSON.
            contentType(ContentType.Application.Json)
            // A null mutedUntil is sent as a null entry in the map rather than being left out.
            setBody(mapOf("mutedUntil" to mutedUntil))
        }
        // The mute response is decoded without a status check.
        return response.body()
    }
}
