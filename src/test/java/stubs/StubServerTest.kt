package stubs

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.midedor.shared.data.api.AdminApi
import com.midedor.shared.data.api.ApiClient
import com.midedor.shared.data.api.ChatApi
import com.midedor.shared.data.websocket.WebSocketManager
import com.midedor.shared.di.platformModule
import com.midedor.shared.di.sharedModule
import com.midedor.shared.domain.model.PendingCredentials
import com.midedor.shared.domain.model.VerificationStatus
import com.midedor.shared.domain.repository.AuthRepository
import com.midedor.shared.wire.ws.WebSocketEvent
import kotlinx.coroutines.CoroutineStart.UNDISPATCHED
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.KoinApplication
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.koinApplication
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The stand-in server driven through the shared layer's own classes, wired by its Koin modules. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StubServerTest {
    private val server = StubServer.start()
    private fun KoinApplication.wired() = apply {
        androidContext(ApplicationProvider.getApplicationContext<Application>())
        modules(platformModule(), sharedModule(baseUrl = server.baseUrl, wsUrl = server.wsUrl))
    }
    private val koin = startKoin { wired() }.koin
    // The administrator's own device: the same wiring in a second, separate Koin.
    private val adminDevice = koinApplication { wired() }.koin

    @After fun tearDown() {
        for (k in listOf(koin, adminDevice)) {
            k.get<WebSocketManager>().destroy()
            k.get<ApiClient>().close()
        }
        stopKoin()
        server.stop()
    }

    @Test fun registeredUserIsVerifiedLogsInAndReceivesHerMessageOverTheSocket() = runBlocking {
        val auth = koin.get<AuthRepository>()
        val anna = auth.register("Анна", "anna@example.org").getOrThrow().user
        assertEquals(VerificationStatus.PENDING, anna.verificationStatus)
        assertEquals("Аккаунт ожидает настройки администратором", auth.login("anna@example.org", "welcome-2025").exceptionOrNull()?.message)

        // Both devices keep tokens in the same prefs file here, so the admin logs out before Anna goes on.
        val admin = adminDevice.get<AuthRepository>()
        admin.login("admin@example.org", "admin-pass-1").getOrThrow()
        adminDevice.get<AdminApi>().verifyUser(anna.id, status = "verified")
        admin.logout().getOrThrow()
        assertEquals(PendingCredentials(hasPendingPassword = true), auth.getPendingCredentials(anna.id).getOrThrow())
        assertEquals(VerificationStatus.VERIFIED, auth.login("anna@example.org", "welcome-2025").getOrThrow().user.verificationStatus)

        val ws = koin.get<WebSocketManager>()
        // The server's first live frame tells that the socket is registered for fan-out.
        val online = async(start = UNDISPATCHED) { ws.events.filterIsInstance<WebSocketEvent.PresenceUpdate>().first() }
        ws.connect()
        assertEquals(anna.id, withTimeout(10_000) { online.await() }.userId)
        val arrived = async(start = UNDISPATCHED) { ws.events.filterIsInstance<WebSocketEvent.NewMessage>().first().message }

        // The text send job's call (AndroidJobExecutor.executeMessageSend).
        val sent = koin.get<ChatApi>().sendMessageViaRest(
            channelId = "c0000000-0000-4000-8000-000000000001", content = "Привет", type = "text",
            mediaUrl = null, replyToId = null, clientNonce = "n-1",
        )
        val message = withTimeout(10_000) { arrived.await() }
        assertEquals(sent.id, message.id)
        assertEquals(anna.id, message.senderId)
        assertEquals("Привет" to "n-1", message.content to message.clientNonce)
    }
}
