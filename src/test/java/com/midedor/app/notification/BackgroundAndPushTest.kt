/*
 * Starts the signed-in app before each test and checks how it behaves in the background and with
 * push. On start it asks for the notification permission, runs JobManager and the keep-alive
 * service, and stops both once the app is left. It registers a rotated FCM token and uploads job
 * metrics and crash reports. It shows chat pushes, and routes a media-purge data push to
 * MediaPurgedBus without showing a notification. `fcm()` builds a fresh MidedorFcmService each
 * time, and tests call its callbacks directly.
 */
package com.midedor.app.notification

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import com.midedor.app.MainActivity
import com.midedor.app.jobs.JobManager
import com.midedor.app.monitoring.CrashReporter
import com.midedor.app.service.WsKeepAliveService
import com.midedor.app.viewmodel.MediaPurgedBus
import com.midedor.shared.jobs.metrics.ClientJobMetricsCollector
import com.midedor.testing.AppTest
import com.midedor.testing.waitFor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Background and push with the signed-in app started as Android starts it.
 * Firebase has no project here: the FCM service's callbacks are called as the FCM SDK would call them.
 */
@RunWith(RobolectricTestRunner::class)
class BackgroundAndPushTest : AppTest() {
    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun openApp() {
        signIn()
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    @After
    fun closeApp() { if (::scenario.isInitialized) scenario.close() }

    /**
     * Creates the service through Robolectric, which runs `onCreate`, and returns the instance for
     * direct callback calls.
     */
    private fun fcm() = Robolectric.buildService(MidedorFcmService::class.java).create().get()

    @Test
    fun startAsksForNotificationsRunsJobsAndKeepAliveUntilTheAppIsLeft() {
        // The launch must request exactly one permission: POST_NOTIFICATIONS.
        scenario.onActivity { assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(it).lastRequestedPermission.requestedPermissions.toList()) }
        val jobs = koin.get<JobManager>()
        assertTrue(jobs.isRunning)
        // `nextStartedService` takes the oldest recorded start, which must be the keep-alive
        // service.
        assertEquals(WsKeepAliveService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        scenario.close()
        // The process lifecycle reports ON_STOP 700 ms after the last activity stops.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        assertTrue(waitFor { !jobs.isRunning })
        // Leaving the app must also stop the keep-alive service.
        assertEquals(WsKeepAliveService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun rotatedPushTokenIsRegisteredAndJobMetricsAreUploaded() {
        // Calls the callback as the FCM SDK would when the token rotates.
        fcm().onNewToken("fcm-token-1")
        val user = server.store.tx { users.values.single { it.email == USER } }
        // The registration is asynchronous, so this polls the stored user's push tokens for up to
        // 15 s.
        assertTrue(waitFor(15_000) { server.store.tx { user.pushTokens.containsKey("fcm-token-1") } })
        // The platform is a JSON string, so its `toString` includes the quotes.
        assertEquals("\"android\"", server.store.tx { user.pushTokens["fcm-token-1"]!!["platform"].toString() })
        // The job's outcome goes to /_metrics/client-jobs with the collector's next flush.
        assertTrue(waitFor { runBlocking { koin.get<ClientJobMetricsCollector>().flush() }; server.store.tx { metrics.isNotEmpty() } })
        assertTrue(server.store.tx { metrics.first().toString().contains("push_token_registration") })
    }

    @Test
    fun caughtCrashIsReportedToTheServer() {
        // Reports a caught exception with extra context, without throwing it.
        CrashReporter.capture(IllegalStateException("player released twice"), context = mapOf("screen" to "chat"))
        assertTrue(waitFor(15_000) { server.store.tx { crashReports.isNotEmpty() } })
        val report = server.store.tx { crashReports.single().toString() }
        // The stored report must carry the exception class, its message and platform "android".
        assertTrue(report.contains("IllegalStateException") && report.contains("player released twice") && report.contains("\"platform\":\"android\""))
    }

    @Test
    fun chatPushIsShownOnTheChatChannelWithItsActions() {
        // The channel id is sent under both key spellings.
        val data = mapOf(
            "type" to "chat_message", "title" to "Ирина", "body" to "Спасибо, попробую",
            "channel_id" to "c0000000-0000-4000-8000-000000000001", "channelId" to "c0000000-0000-4000-8000-000000000001",
            "actions" to """[{"title":"Ответить","actionId":"reply"}]""",
        )
        fcm().onMessageReceived(RemoteMessage.Builder("app@fcm").setData(data).build())
        val nm = app.getSystemService(NotificationManager::class.java)!!
        // Exactly one notification must be posted.
        val shown = shadowOf(nm).allNotifications.single()
        assertEquals("midedor_chat", shown.channelId)
        assertEquals("Ирина", shown.extras.getString("android.title"))
        assertEquals(listOf("Ответить"), shown.actions.map { it.title.toString() })
        // Counts the app's "midedor_" channels other than the connection and uploads ones; there
        // must be exactly three.
        assertEquals(3, nm.notificationChannels.count { it.id.startsWith("midedor_") && it.id != "midedor_connection" && it.id != "midedor_uploads" })
    }

    @Test
    fun mediaPurgedDataPushReachesTheRoomsBusWithoutANotification() = runBlocking {
        // Started undispatched, the collector has subscribed (the bus keeps no replay) before the push arrives.
        val received = CoroutineScope(Dispatchers.Default).async(start = CoroutineStart.UNDISPATCHED) { koin.get<MediaPurgedBus>().events.first() }
        // The empty segment in "5,,6" is dropped, so the event carries only "5" and "6".
        fcm().onMessageReceived(RemoteMessage.Builder("app@fcm").setData(mapOf("type" to "media_purged", "channelId" to "ch-1", "messageIds" to "5,,6")).build())
        assertEquals(MediaPurgedBus.Event("ch-1", listOf("5", "6")), received.await())
        // A data-only push must post no notification.
        assertFalse(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isNotEmpty())
    }
}
