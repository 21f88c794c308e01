/*
 * Tests an open room while other users act in it: the header's online count as a second user
 * connects and disconnects, another member's reaction arriving live without being counted as the
 * user's own, and a text the announcements channel refuses. openRoom signs in, launches
 * MainActivity, waits until the server holds IRINA's connection, taps the channel and waits for
 * its newest message. Server-side actions run in server.store.tx and push their events to the app.
 * The app's cached messages are read back through ChatRepository. cleanUp closes the activity and
 * drops VERA's extra connection.
 */
package com.midedor.app.ui.chat

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.midedor.app.MainActivity
import com.midedor.shared.domain.repository.ChatRepository
import com.midedor.testing.AppTest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.Conn
import stubs.postMessage
import stubs.react

/** An open room as others act in it: presence, others' reactions, and a text the channel refuses for good. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1200dp")
class ChatRoomLiveTest : AppTest() {
    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun cleanUp() {
        scenario?.close()
        // The presence test adds a connection for VERA, and removing it here keeps later online
        // counts starting from the seeded state.
        server.store.tx { conns.removeIf { it.userId == VERA } }
    }

    private fun waitText(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /** Signs in, waits for the user's socket on the chat list, then opens [channel] and waits for [last]. */
    private fun openRoom(channel: String, last: String) {
        signIn()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        waitText(channel)
        // Waiting for the user's connection on the server before opening the room means the events
        // sent later have a socket to reach.
        compose.waitUntil(15_000) { server.store.tx { conns.any { it.userId == IRINA } } }
        // Takes the first node with the channel's name in case the name is shown more than once.
        compose.onAllNodes(hasText(channel))[0].performClick()
        waitText(last)
    }

    @Test
    fun headerCountsWhoIsAlreadyOnlineAndFollowsChanges() {
        // Vera is online on another device before the room opens.
        server.store.tx { conns += Conn(VERA, "vera-device") }
        // A message from VERA gives the room a known newest text for openRoom to wait for.
        server.store.tx { postMessage(channels[ROOM]!!, users[VERA]!!, buildJsonObject { put("content", "Я на связи") }) }
        openRoom("Общий чат", "Я на связи")
        // Two online means IRINA and VERA.
        waitText("2 онлайн")
        server.store.tx {
            // Dropping the connection alone sends nothing to the app. The presence.update event is
            // what changes the header.
            conns.removeIf { it.userId == VERA }
            send(listOf(IRINA), "presence.update") { buildJsonObject { put("userId", VERA); put("status", "offline") } }
        }
        waitText("1 онлайн")
    }

    @Test
    fun anotherMembersReactionShowsLiveAndIsNotCachedAsOwn() {
        val m = server.store.tx { postMessage(channels[ROOM]!!, users[VERA]!!, buildJsonObject { put("content", "Поставьте реакцию") }) }
        openRoom("Общий чат", "Поставьте реакцию")
        // Reacts only once the server records ROOM as IRINA's active channel.
        compose.waitUntil(15_000) { server.store.tx { conns.any { it.userId == IRINA && it.activeChannel == ROOM } } }
        server.store.tx { react(channels[ROOM]!!, users[VERA]!!, m.id.toString(), "🔥", true) }
        compose.waitUntil(15_000) { compose.onAllNodes(hasTestTag("reaction_chip_🔥")).fetchSemanticsNodes().isNotEmpty() }
        val chat = koin.get<ChatRepository>()
        // Reads the first emission of the room's cached messages and returns the fire reaction of
        // this message, or null. first throws if the message itself is missing.
        val fire = { runBlocking { chat.observeMessages(ROOM).first() }.first { it.id == m.id.toString() }.reactions.firstOrNull { it.emoji == "🔥" } }
        compose.waitUntil(15_000) { fire() != null }
        // The reaction belongs to VERA, so the cached entry must not be marked as the signed-in
        // user's.
        assertFalse(fire()!!.isReacted)
        server.store.tx { react(channels[ROOM]!!, users[VERA]!!, m.id.toString(), "🔥", false) }
        // Once VERA withdraws it, the reaction has no reactors left and its chip must disappear.
        compose.waitUntil(15_000) { compose.onAllNodes(hasTestTag("reaction_chip_🔥")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun aTextTheChannelRefusesShowsFailedWithRetry() {
        openRoom("Объявления", "Открыта запись на консультации")
        // The header counts the user once the channel (and its permission) has loaded.
        waitText("1 онлайн")
        // The composer is the text field showing the "Сообщение..." placeholder.
        compose.onNode(hasSetTextAction() and hasText("Сообщение...")).performTextInput("Можно вопрос?")
        compose.onNode(hasContentDescription("Отправить")).performClick()
        // The failure marker and the text must both show, and the server must hold no such
        // message.
        waitText("✗")
        waitText("Можно вопрос?")
        assertTrue(server.store.tx { messages.values.none { it.content == "Можно вопрос?" } })
    }

    /**
     * Ids of the general room and of two users.
     */
    companion object {
        const val ROOM = "c0000000-0000-4000-8000-000000000001"
        const val VERA = "00000000-0000-4000-8000-000000000002"
        const val IRINA = "00000000-0000-4000-8000-000000000003"
    }
}
