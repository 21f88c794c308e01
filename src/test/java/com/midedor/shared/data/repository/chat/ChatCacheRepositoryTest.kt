/*
 * Runs ChatCacheRepository and ChatWsEventHandler over a real database and checks the cached
 * messages of channel c1. The tests cover socket messages replacing optimistic pending copies,
 * confirmation by client nonce, and reaction counting for the current user, whose id "me" comes
 * from currentUserIdProvider.
 */
package com.midedor.shared.data.repository.chat

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.midedor.shared.data.db.DatabaseDriverFactory
import com.midedor.shared.data.api.dto.toDomain
import com.midedor.shared.db.MidedorDatabase
import com.midedor.shared.domain.model.Message
import com.midedor.shared.domain.model.MessageReaction
import com.midedor.shared.domain.model.MessageStatus
import com.midedor.shared.domain.model.MessageType
import com.midedor.shared.wire.dto.MessageDto
import com.midedor.shared.wire.ws.WebSocketEvent
import kotlin.time.Duration.Companion.minutes
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ChatCacheRepositoryTest {
    private val db = MidedorDatabase(DatabaseDriverFactory(ApplicationProvider.getApplicationContext()).create())
    /**
     * The provider's "me" decides isMine and whether a reaction counts as the current user's.
     */
    private val cache = ChatCacheRepository(db, Json { ignoreUnknownKeys = true }, currentUserIdProvider = { "me" })
    private val ws = ChatWsEventHandler(cache, db)

    /**
     * An optimistic local message with a temporary id and status PENDING; ageMinutes backdates its
     * creation time.
     */
    private fun pending(nonce: String, ageMinutes: Int = 0, type: MessageType = MessageType.TEXT) = Message(
        id = "temp_1", channelId = "c1", senderId = "me", senderName = "Вы", content = "hi", type = type,
        status = MessageStatus.PENDING, createdAt = Clock.System.now() - ageMinutes.minutes, clientNonce = nonce,
    )

    /**
     * A server message dated now; its nonce defaults to empty.
     */
    private fun server(id: String, senderId: String = "me", nonce: String = "", type: String = "text") =
        MessageDto(id = id, channelId = "c1", senderId = senderId, content = "hi", type = type,
            createdAt = Clock.System.now().toString(), clientNonce = nonce)

    /**
     * Reads the first 50 cached messages of c1.
     */
    private fun shown() = cache.getCachedMessages("c1", 50)

    @Test
    fun ownMessageFromTheSocketReplacesItsPendingCopyAndOthersDoNot() {
        cache.cacheMessage(pending(nonce = "n1"))
        ws.handle(WebSocketEvent.NewMessage(server("41", senderId = "other")))
        // A message from another sender leaves the pending copy in place.
        assertEquals(setOf("temp_1", "41"), shown().map { it.id }.toSet())

        ws.handle(WebSocketEvent.NewMessage(server("42")))
        // An own message replaces the pending copy even though its nonce is empty and does not
        // equal "n1", and it is marked isMine.
        assertEquals(setOf("41", "42"), shown().map { it.id }.toSet())
        assertTrue(shown().single { it.id == "42" }.isMine)
    }

    @Test
    fun uploadConfirmedByNonceDropsAPendingCopyOlderThanTheMediaWindow() {
        cache.cacheMessage(pending(nonce = "n1", ageMinutes = 5, type = MessageType.IMAGE))
        cache.confirmOptimistic(server("42", nonce = "n1", type = "image").toDomain(), "n1")
        // A pending image five minutes old is still dropped once the upload is confirmed by nonce
        // "n1", so only the server id remains.
        assertEquals(listOf("42"), shown().map { it.id })
    }

    @Test
    fun socketReactionsCountTheCurrentUserOnce() {
        // Seeds a sent message whose 👍 count of 1 does not include the current user.
        cache.cacheMessage(pending("n1").copy(id = "42", status = MessageStatus.SENT, reactions = listOf(MessageReaction("👍", 1))))
        repeat(2) { ws.handle(WebSocketEvent.ReactionAdded("42", "👍", "me")) }
        // Two add events from "me" raise the count only once, to 2, and mark it as reacted.
        assertEquals(listOf(MessageReaction("👍", 2, true)), shown().single().reactions)
        ws.handle(WebSocketEvent.ReactionRemoved("42", "👍", "me"))
        // Removing "me" brings the count back to 1 and clears the reacted flag.
        assertEquals(listOf(MessageReaction("👍", 1, false)), shown().single().reactions)
    }
}
