package com.midedor.app.ui.chat

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.midedor.app.MainActivity
import com.midedor.app.viewmodel.ChatListViewModel
import com.midedor.testing.AppTest
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.CLOSE_FRAME
import stubs.postMessage

/** The chat connection (issue 8): resume after a reconnect, "Сбросить", network recovery, the restored strip. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1200dp")
class ChatConnectionTest : AppTest() {
    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun closeActivity() {
        scenario?.close()
    }

    private fun waitText(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    private fun waitServer(check: stubs.Store.() -> Boolean) = compose.waitUntil(15_000) { server.store.tx(check) }

    private fun post(text: String) =
        server.store.tx { postMessage(channels[ROOM]!!, users[VERA]!!, buildJsonObject { put("content", text) }) }

    /** The chat list's view model, the one the activity holds behind the open room. */
    private fun chatList(): ChatListViewModel {
        var vm: ChatListViewModel? = null
        scenario!!.onActivity { vm = ViewModelProvider(it)[ChatListViewModel::class.java] }
        return vm!!
    }

    /** L6: the admin's room is open with the list behind it; two messages are posted while the socket is down. */
    @Test
    fun reconnectResumesTheListAndTheOpenRoom() {
        post("До обрыва")
        signIn(ADMIN, ADMIN_PASSWORD)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        waitText("Общий чат")
        compose.onAllNodes(hasText("Общий чат"))[0].performClick()
        waitText("До обрыва")
        waitServer { conns.any { it.userId == ADMIN_ID && it.activeChannel == ROOM } }
        server.store.tx { conns.filter { it.userId == ADMIN_ID }.forEach { it.out.trySend(CLOSE_FRAME) } }
        waitServer { conns.none { it.userId == ADMIN_ID } }
        post("Пропущенное первое")
        val second = post("Пропущенное второе")
        server.store.tx {
            second.reactions.getOrPut("🔥") { LinkedHashSet() }.add(VERA)
            channels[ROOM]!!.reads[IRINA] = second.id
        }
        waitText("Пропущенное первое")
        // Both came in one batch: the room keeps its place, the second is just below it.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Пропущенное второе"))
        // The list behind the room took them from the resume batch, not from its 30 s poll.
        compose.waitUntil(10_000) { chatList().uiState.channels.any { it.lastMessage?.content == "Пропущенное второе" } }
        compose.onNodeWithTag("reaction_chip_🔥").performClick()
        waitServer { second.reactions["🔥"]?.contains(ADMIN_ID) == true }
        waitText("1 прочитали")
        compose.onAllNodes(hasText("1 прочитали")).onLast().performClick()
        waitText("Прочитали")
        waitText("Ирина")
    }

    companion object {
        const val ROOM = "c0000000-0000-4000-8000-000000000001"
        const val ADMIN_ID = "00000000-0000-4000-8000-000000000001"
        const val VERA = "00000000-0000-4000-8000-000000000002"
        const val IRINA = "00000000-0000-4000-8000-000000000003"
    }
}
