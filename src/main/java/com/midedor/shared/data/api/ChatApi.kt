/*
 * Wraps a chat backend's REST endpoints for channels, messages, reactions, pins, direct dialogs
 * and forwarding as suspend functions on a Ktor client. Each call builds a path under /api/v1,
 * sets request and socket timeouts to SHORT_REQUEST_TIMEOUT_MS, and adds query parameters or a
 * serialized body as needed. Most calls then decode the response with body(). Status handling
 * differs by method. getChannels maps 401/403 to UnauthorizedException, several calls throw a
 * plain Exception at 400 or above, and getDirectChannel turns 404 into null. The only shared state
 * is the ApiClient passed in, whose httpClient every request goes through.
 */
package com.midedor.shared.data.api

import com.midedor.shared.data.api.dto.PaginatedResponseDto
import com.midedor.shared.wire.dto.ChannelDto
import com.midedor.shared.wire.dto.ChannelHashtagDto
import com.midedor.shared.wire.dto.EditMessageRequest
import com.midedor.shared.wire.dto.ForwardMessageRequest
import com.midedor.shared.wire.dto.MediaMetadataDto
import com.midedor.shared.wire.dto.MessageDto
import com.midedor.shared.wire.dto.MessageReaderDto
import com.midedor.shared.wire.dto.NotificationsMuteResponse
import com.midedor.shared.wire.dto.ReadReceiptRequest
import com.midedor.shared.wire.dto.SendMediaMetadataDto
import com.midedor.shared.wire.dto.SendMessageRestRequest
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
 * Holds no state of its own beyond apiClient, so one instance can be shared by callers, and calls
 * do not depend on one another's order.
 */
class ChatApi(private val apiClient: ApiClient) {

    /**
     * A getter rather than a stored val, so each request reads apiClient.httpClient at call time
     * instead of keeping whatever client existed when ChatApi was built.
     */
    private val http get() = apiClient.httpClient

    // ─── Channels ──────────────────────────────────

    suspend fun getChannels(): List<ChannelDto> {
        // The timeout block overrides the client's defaults for this request only, and both limits
        // use the same constant.
        val response = http.get("/api/v1/channels") {
            timeout {
                requestTimeoutMillis = SHORT_REQUEST_TIMEOUT_MS
                socketTimeoutMillis = SHORT_REQUEST_TIMEOUT_MS
            }
        }
        // 401 and 403 are handled before the generic check below, so auth failures surface as
        // UnauthorizedException rather than the plain load-failure Exception.
        when (response.status.value) {
            401, 403 -> {
                // Читаем тело для определения причины 403 (pending verification vs другое)
                val body = try { response.bodyAsText() } catch (e: Exception) { "" }
                // A case-insensitive substring match on the raw body, e.g. a 403 with body
                // {"error":"PENDING_VERIFICATION"} contains "pending" and yields the
                // awaiting-verification message.
                val message =
                    if (body.contains("pending", ignoreCase = true) ||
                        body.contains("verification", ignoreCase = true)
                    ) {
                        "Аккаунт ожидает верификации администратором"
                    } else {
                        "Необходима авторизация"
                    }
                throw UnauthorizedException(message)
            }
        }
        // Any remaining status of 400 or above, e.g. 404 or 500, becomes a generic Exception, so
        // body() below only ever decodes a success response into the channel list.
        if (response.status.value >= 400) {
            throw Exception("Не удалось загрузить чаты")
        }
        return response.body()
    }

    suspend fun getChannel(channelId: String): ChannelDto {
        return http.get("/api/v1/channels/$channelId") {
            timeout {
                requestTimeoutMillis = SHORT_REQUEST_TIMEOUT_MS
                socketTimeoutMillis = SHORT_REQUEST_TIMEOUT_MS
            }
        }.body()
    }

    // ─── Messages ──────────────────────────────────

    suspend fun getMessages(
        channelId: String,
        cursor: String? = null,
        limit: Int = 50,
        hashtag: String? = null,
        aroundMessageId: String? = null,
    ): PaginatedResponseDto<MessageDto> {
        // Returns one page as PaginatedResponseDto, and the cursor for the next page comes from a
        // previous response's DTO.
        return http.get("/api/v1/channels/$channelId/messages") {
            timeout {
                requestTimeoutMillis = SHORT_REQUEST_TIMEOUT_MS
                socketTimeoutMillis = SHORT_REQUEST_TIMEOUT_MS
            }
            // Null arguments add no parameter at all, while limit is always sent. For example,
            // getMessages("c1", cursor = "x") requests
            // /api/v1/channels/c1/messages?cursor=x&limit=50.
            cursor?.let { parameter("cursor", it) }
            parameter("limit", limit)
            // The hashtag filter goes out under the query name "tag", not "hashtag".
            hashtag?.let { parameter("tag", it) }
            aroundMessageId?.let { parameter("aroundMessageId", it) }
        }.body()
    }

    suspend fun getChannelHashtags(channelId: String): List<ChannelHashtagDto> =
        http.get("/api/v1/channels/$channelId/hashtags") {
            timeout {
                requestTimeoutMillis = SHORT_REQUEST_TIMEOUT_MS
                socketTimeoutMillis = SHORT_REQUEST_TIMEOUT_MS
            }
        }.body()

    suspend fun joinChannel(channelId: String) {
        http.post("/api/v1/channels/$channelId/join") {
            timeout {
                requestTimeoutMillis = SHORT_REQUEST_TIMEOUT_MS
                socketTimeoutMillis = SHORT_REQUEST_TIMEOUT_MS
            }
        }
    }

    suspend fun leaveChannel(channelId: String) {
        http.post("/api/v1/channels/$channelId/leave") {
            timeout {
                requestTimeoutMillis = SHORT_REQUEST_TIMEOUT_MS
                socketTimeoutMillis = SHORT_REQUEST_TIMEOUT_MS
            }
        }
    }

    suspend fun updateReadReceipt(channelId: String, lastMessageId: String) {
        http.put("/api/v1/channels/$channelId/read") {
            timeout {
                requestTimeoutMillis = SHORT_REQUEST_TIMEOUT_MS
                socketTimeoutMillis = SHORT_REQUEST_TIMEOUT_MS
            }
            // lastMessageId is wrapped in ReadReceiptRequest and serialized as the PUT body.
            setBody(ReadReceiptRequest(lastMessageId))
        }
    }

    suspend fun addReaction(channelId: String, messageId: String, emoji: String) {
        http.post("/api/v1/channels/$channelId/messages/$messageId/reactions") {
            timeout {
                requestTimeoutMillis = SHORT_REQUEST_TIMEOUT_MS
                socketTimeoutMillis = SHORT_REQUEST_TIMEOUT_MS
            }
            // The emoji is sent as a one-entry map body, so the same message path serves both
            // adding and, with DELETE below, removing a reaction.
            setBody(mapOf("emoji" to emoji))
        }
    }

    suspend fun removeReaction(channelId: String, messageId: String, emoji: String) {
        http.delete("/api/v1/channels/$channelId/messages/$messageId/reactions") {
            timeout {
                requestTimeoutMillis = SHORT_REQUEST_TIMEOUT_MS
                socketTimeoutMillis = SHORT_REQUEST_TIMEOUT_MS
            }
            // DELETE carries the emoji in its body, because the path identifies only the message
            // and not which reaction to remove.
            setBody(mapOf("emoji" to emoji))
        }
    }

    suspend fun searchMessages(channelId: String, query: String, limit: Int = 20): List<MessageDto> =
        http.get("/api/v1/channels/$channelId/messages/search") {
            timeout {
                requestTimeoutMillis = SHORT_REQUEST_TIMEOUT_MS
                socketTimeoutMillis = SHORT_REQUEST_TIMEOUT_MS
            }
            // The query text goes out as "q", and limit defaults to 20 here versus 50 for plain
            // history paging.
            parameter("q",     query)
            parameter("limit", limit)
        }.body()

    suspend fun getMessageReaders(channelId: String, messageId: String): List<MessageReaderDto> =
        http.get("/api/v1/channels/$channelId/messages/$messageId/readers") {
            timeout {
                requestTimeoutMillis = SHORT_REQUEST_TIMEOUT_MS
                socketTimeoutMillis = SHORT_REQUEST_TIMEOUT_MS
            }
        }.body()

    suspend fun listPinnedMessages(channelId: String): List<MessageDto> =
        http.get("/api/v1/channels/$channelId/pinned") {
            timeout {
                requestTimeoutMillis = SHORT_REQUEST_TIMEOUT_MS
                socketTimeoutMillis = SHORT_REQUEST_TIMEOUT_MS
            }
        }.body()

    /** [mutedUntilIso] — ISO-8601 или null. */
    suspend fun setNotificationsMute(
        channelId: String,
        mutedUntilIso: String?,
    ): NotificationsMuteResponse =
        http.patch("/api/v1/channels/$channelId/notifications-mute") {
            timeout {
                requestTimeoutMillis = SHORT_REQUEST_TIMEOUT_MS
                socketTimeoutMillis = SHORT_REQUEST_TIMEOUT_MS
            }
            // The JSON content type is set explicitly here before the map body.
            contentType(ContentType.Application.Json)
            // The map value is nullable, so passing null sends the key with a JSON null rather
            // than omitting it.
            setBody(mapOf("mutedUntil" to mutedUntilIso))
        }.body()

    suspend fun editMessage(channelId: String, messageId: String, content: String): MessageDto =
        http.patch("/api/v1/channels/$channelId/messages/$messageId") {
            timeout {
                requestTimeoutMillis = SHORT_REQUEST_TIMEOUT_MS
                socketTimeoutMillis = SHORT_REQUEST_TIMEOUT_MS
            }
            // Returns the server's version of the edited message, decoded from the PATCH response.
            setBody(EditMessageRequest(content))
        }.body()

    suspend fun deleteMessage(channelId: String, messageId: String) {
        val r = http.delete("/api/v1/channels/$channelId/messages/$messageId") {
            timeout {
                requestTimeoutMillis = SHORT_REQUEST_TIMEOUT_MS
                socketTimeoutMillis = SHORT_REQUEST_TIMEOUT_MS
            }
        }
        // Success returns Unit and ignores the body. Any status of 400 or above throws, so callers
        // learn of a failed delete only through this exception.
        if (r.status.value >= 400) {
            throw Exception("Не удалось удалить сообщение")
        }
    }

    /**
     * The pin endpoint replies with the message itself, decoded as MessageDto.
     */
    suspend fun pinMessage(channelId: String, messageId: String): MessageDto =
        http.post("/api/v1/channels/$channelId/messages/$messageId/pin") {
            timeout {
                requestTimeoutMillis = SHORT_REQUEST_TIMEOUT_MS
                socketTimeoutMillis = SHORT_REQUEST_TIMEOUT_MS
            }
        }.body()

    suspend fun unpinMessage(channelId: String, messageId: String) {
        val r = http.delete("/api/v1/channels/$channelId/messages/$messageId/pin") {
            timeout {
                requestTimeoutMillis = SHORT_REQUEST_TIMEOUT_MS
                socketTimeoutMillis = SHORT_REQUEST_TIMEOUT_MS
            }
        }
        // Same pattern as deleteMessage: no return value, and failure is reported only by throwing
        // at 400 or above.
        if (r.status.value >= 400) {
            throw Exception("Не удалось открепить сообщение")
        }
    }

    /**
     * Отправка через POST `/api/v1/channels/{id}/messages` — без сокета.
     */
    suspend fun sendMessageViaRest(
        channelId: String,
        content: String?,
        type: String,
        mediaUrl: String?,
        replyToId: String?,
        mediaMetadata: MediaMetadataDto? = null,
        videoFormat: String? = null,
        clientNonce: String,
        transcodeId: String? = null,
    ): MessageDto {
        // clientNonce has no default, so every caller must pass it.
        val r = http.post("/api/v1/channels/$channelId/messages") {
            timeout {
                requestTimeoutMillis = SHORT_REQUEST_TIMEOUT_MS
                socketTimeoutMillis = SHORT_REQUEST_TIMEOUT_MS
            }
            // mediaMetadata is copied field by field into the send-side SendMediaMetadataDto, and
            // a null mediaMetadata stays null in the request.
            setBody(
                SendMessageRestRequest(
                    content = content,
                    type = type,
                    mediaUrl = mediaUrl,
                    replyToId = replyToId,
                    mediaMetadata = mediaMetadata?.let { m ->
                        SendMediaMetadataDto(
                            durationMs = m.durationMs,
                            waveform = m.waveform,
                            fileName = m.fileName,
                            fileSize = m.fileSize,
                            mimeType = m.mimeType,
                            width = m.width,
                            height = m.height,
                            thumbnailUrl = m.thumbnailUrl,
                        )
                    },
                    videoFormat = videoFormat,
                    clientNonce = clientNonce,
                    transcodeId = transcodeId,
                )
            )
        }
        // The response is decoded as the created MessageDto.
        return r.body()
    }

    // ─── Direct message ──────────────────────────────────

    /** Получить или создать DM-канал с target-пользователем. По умолчанию target = "admin" */
    suspend fun getOrCreateDirectChannel(target: String = "admin"): ChannelDto {
        val r = http.post("/api/v1/direct") {
            timeout { requestTimeoutMillis = SHORT_REQUEST_TIMEOUT_MS; socketTimeoutMillis = SHORT_REQUEST_TIMEOUT_MS }
            // target travels as a query parameter through the URL builder, so the default call
            // becomes POST /api/v1/direct?target=admin.
            url { parameters.append("target", target) }
        }
        // Any status of 400 or above throws before decoding, so a returned ChannelDto always comes
        // from a success response.
        if (r.status.value >= 400) throw Exception("Не удалось создать диалог")
        return r.body()
    }

    /** Получить существующий DM-канал без создания. Возвращает null, если канала нет. */
    suspend fun getDirectChannel(target: String = "admin"): ChannelDto? {
        // Same path and target parameter as getOrCreateDirectChannel, but GET only looks the
        // dialog up.
        val r = http.get("/api/v1/direct") {
            timeout { requestTimeoutMillis = SHORT_REQUEST_TIMEOUT_MS; socketTimeoutMillis = SHORT_REQUEST_TIMEOUT_MS }
            url { parameters.append("target", target) }
        }
        // 404 is checked before the generic test, so "no such dialog" yields null instead of an
        // exception. Swapping the two lines would make 404 throw.
        if (r.status.value == 404) return null
        if (r.status.value >= 400) throw Exception("Не удалось получить диалог")
        return r.body()
    }

    // ─── Forward ─────────────────────────────────────────

    suspend fun forwardMessage(sourceChannelId: String, messageId: String, toChannelId: String): MessageDto {
        // The message is addressed under its source channel, and the destination channel travels
        // in the ForwardMessageRequest body. The returned MessageDto is the decoded POST response.
        return http.post("/api/v1/channels/$sourceChannelId/messages/$messageId/forward") {
            timeout { requestTimeoutMillis = SHORT_REQUEST_TIMEOUT_MS; socketTimeoutMillis = SHORT_REQUEST_TIMEOUT_MS }
            setBody(ForwardMessageRequest(toChannelId))
        }.body()
    }
}
