package com.midedor.app.ui.chat

import android.app.Application
import android.net.ConnectivityManager
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.midedor.app.MainActivity
import com.midedor.app.monitoring.ConnectionStatus
import com.midedor.app.viewmodel.ChatListViewModel
import com.midedor.shared.data.websocket.ConnectionState
import com.midedor.shared.data.websocket.WebSocketManager
import com.midedor.shared.wire.ws.WebSocketEvent
import com.midedor.testing.AppTest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.CLOSE_FRAME
import stubs.postMessage

/** The chat connection: resume after a reconnect, "Сбросить", network recovery, the restored strip. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1200dp")
class ChatConnectionTest : AppTest() {
    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun closeActivity() {
        scenario?.close()
        relay.restore()
        server.store.tx { channels.getValue(ANNOUNCEMENTS).name = "Объявления" }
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

    /** The admin's room is open with the list behind it; two messages are posted while the socket is down. */
    @Test
    fun reconnectResumesTheListAndTheOpenRoom() {
        post("До обрыва")
        signIn(ADMIN, ADMIN_PASSWORD)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        waitText("Общий чат")
        compose.onAllNodes(hasText("Общий чат"))[0].performClick()
        waitText("До обрыва")
        waitServer { conns.any { it.userId == ADMIN_ID && it.activeChannel == ROOM } }
        // The stand-in answers a resume frame only: its reply for the room shows the list sent its cursors.
        val resumed = CoroutineScope(Dispatchers.Default).async {
            koin.get<WebSocketManager>().events.first { it is WebSocketEvent.ResumeComplete && it.channelId == ROOM }
        }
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
        // The list behind the room resumed, and took them from its batches, not from its 30 s poll.
        compose.waitUntil(10_000) { resumed.isCompleted }
        compose.waitUntil(10_000) { chatList().uiState.channels.any { it.lastMessage?.content == "Пропущенное второе" } }
        compose.onNodeWithTag("reaction_chip_🔥").performClick()
        waitServer { second.reactions["🔥"]?.contains(ADMIN_ID) == true }
        waitText("1 прочитали")
        compose.onAllNodes(hasText("1 прочитали")).onLast().performClick()
        waitText("Прочитали")
        waitText("Ирина")
    }

    /** Signs the user in and starts MainActivity on the chat list, its socket up on the stand-in. */
    private fun openList() {
        signIn()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        waitText("Общий чат")
        waitServer { conns.any { it.userId == IRINA } }
    }

    /** Cuts the relay and waits till the dropped socket's first redial was refused (2 s on: past the list's refresh debounce). */
    private fun cutTillARedialIsRefused() {
        val refused = relay.refusedDials.get()
        relay.cut()
        waitServer { conns.none { it.userId == IRINA } }
        compose.waitUntil(15_000) { relay.refusedDials.get() > refused }
    }

    /** Reports the device's network lost or back, as the system does (Robolectric's ConnectivityManager). */
    private fun network(online: Boolean) {
        val cm = ApplicationProvider.getApplicationContext<Application>().getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).setDefaultNetworkActive(online)
    }

    /** "Сбросить" on "Нет связи с сервером": the socket redials and the open list is fetched again (else only its 30 s poll would). */
    @Test
    fun resetOnTheServerBannerRedialsAndRevalidatesTheList() {
        openList()
        cutTillARedialIsRefused()
        compose.onNode(hasScrollAction()).performTouchInput { swipeDown() }
        compose.waitUntil(15_000) { compose.onAllNodes(hasTestTag("connection.reset")).fetchSemanticsNodes().isNotEmpty() }
        relay.restore()
        server.store.tx { channels.getValue(ANNOUNCEMENTS).name = "Новости команды" }
        compose.onNodeWithTag("connection.reset").performClick()
        waitServer { conns.any { it.userId == IRINA } }
        waitText("Новости команды")
    }

    /** "Сбросить" tapped again and again: each tap brings a new socket of the user up on the stand-in (the old disconnect-then-connect pair ended the new loop about one tap in ten). */
    @Test
    fun eachResetRedialsTheSocket() {
        openList()
        repeat(30) {
            val before = server.store.tx { conns.toSet() }
            ConnectionStatus.resetNetwork()
            waitServer { conns.any { it.userId == IRINA && it !in before } }
        }
    }

    /** "Сбросить" while the socket's token refresh is held on the stand-in: the old loop ends without AuthFailed (no sign-out), the new socket connects. */
    @Test
    fun resetDuringTheSocketsTokenRefreshKeepsTheUserSignedIn() {
        openList()
        val socket = koin.get<WebSocketManager>()
        val outcome = CoroutineScope(Dispatchers.Default).async(start = CoroutineStart.UNDISPATCHED) {
            socket.events.first { it is WebSocketEvent.AuthFailed || it is WebSocketEvent.Connected }
        }
        val release = CountDownLatch(1)
        // The store stays locked after the rejection: the refresh the socket asks for waits on it.
        thread { server.store.tx { conns.filter { it.userId == IRINA }.forEach { kick(it) }; release.await() } }
        try {
            compose.waitUntil(15_000) { socket.connectionState.value == ConnectionState.DISCONNECTED }
            ConnectionStatus.resetNetwork()
            compose.waitUntil(15_000) { socket.connectionState.value != ConnectionState.DISCONNECTED }
        } finally {
            release.countDown()
        }
        compose.waitUntil(15_000) { outcome.isCompleted }
        assertEquals(WebSocketEvent.Connected, runBlocking { outcome.await() })
    }

    /** The network back: NetworkRecoveryHandler refreshes the list (else only its 30 s poll would) and redials the socket. */
    @Test
    fun networkBackRefreshesTheListAndRedialsTheSocket() {
        openList()
        network(false)
        waitText("Нет подключения к интернету")
        cutTillARedialIsRefused()
        server.store.tx { channels.getValue(ANNOUNCEMENTS).name = "Новости команды" }
        relay.restore()
        network(true)
        waitServer { conns.any { it.userId == IRINA } }
        waitText("Новости команды")
    }

    /** "Подключение восстановлено" shows where the offline strip stood once the network is back, then goes. */
    @Test
    fun theRestoredStripShowsWhenTheNetworkIsBack() {
        openList()
        network(false)
        waitText("Нет подключения к интернету")
        network(true)
        waitText("Подключение восстановлено")
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Подключение восстановлено")).fetchSemanticsNodes().isEmpty() }
    }

    /**
     * A relay between the app and the stand-in server: [cut] drops its connections and refuses new
     * ones (counting the refused socket dials), [restore] lets them through again.
     */
    class Relay(private val target: Int) {
        private val listener = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        private val open = mutableListOf<Socket>()
        @Volatile private var cut = false
        val port: Int get() = listener.localPort
        val refusedDials = AtomicInteger()

        init {
            thread(isDaemon = true) {
                while (!listener.isClosed) {
                    val client = runCatching { listener.accept() }.getOrNull() ?: break
                    if (cut) {
                        thread(isDaemon = true) {
                            val head = runCatching { String(client.getInputStream().readNBytes(8)) }.getOrDefault("")
                            if (head.startsWith("GET /ws")) refusedDials.incrementAndGet()
                            client.close()
                        }
                        continue
                    }
                    val upstream = Socket(InetAddress.getLoopbackAddress(), target)
                    synchronized(open) { open += client; open += upstream }
                    pipe(client, upstream)
                    pipe(upstream, client)
                }
            }
        }

        private fun pipe(from: Socket, to: Socket) = thread(isDaemon = true) {
            runCatching { from.getInputStream().copyTo(to.getOutputStream()) }
            runCatching { from.close() }
            runCatching { to.close() }
        }

        fun cut() {
            cut = true
            synchronized(open) { open.forEach { runCatching { it.close() } }; open.clear() }
        }

        fun restore() { cut = false }

        fun stop() = listener.close()
    }

    companion object {
        lateinit var relay: Relay

        @JvmStatic
        @BeforeClass
        fun startRelay() {
            relay = Relay(server.port)
            System.setProperty("midedor.baseUrl", "http://localhost:${relay.port}")
            System.setProperty("midedor.wsUrl", "ws://localhost:${relay.port}/ws")
        }

        @JvmStatic
        @AfterClass
        fun stopRelay() = relay.stop()

        const val ANNOUNCEMENTS = "c0000000-0000-4000-8000-000000000002"
        const val ROOM = "c0000000-0000-4000-8000-000000000001"
        const val ADMIN_ID = "00000000-0000-4000-8000-000000000001"
        const val VERA = "00000000-0000-4000-8000-000000000002"
        const val IRINA = "00000000-0000-4000-8000-000000000003"
    }
}
