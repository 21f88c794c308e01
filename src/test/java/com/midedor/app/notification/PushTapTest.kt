/*
 * Checks that tapping a chat or mention push opens the room at the pushed message even when that
 * message lies outside the room's latest page. The message is posted first and followed by 70
 * later ones. For each push type, the service posts a notification, the test takes the intent
 * saved in its content PendingIntent, launches MainActivity with it, and waits until the pushed
 * message's text is on screen.
 */
package com.midedor.app.notification

import android.app.Application
import android.app.NotificationManager
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import com.midedor.app.MainActivity
import com.midedor.testing.AppTest
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.postMessage

/**
 * Tapping a chat or mention push opens its room around the pushed message, which the room's
 * latest page (the last 50) does not hold.
 */
@RunWith(RobolectricTestRunner::class)
class PushTapTest : AppTest() {
    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    @Test
    fun chatAndMentionPushesOpenTheRoomAtTheirMessage() {
        val channelId = "c0000000-0000-4000-8000-000000000002"
        // 71 messages in all: the target and then 70 replies, so the latest 50 hold only replies.
        // `also` returns the target.
        val target = server.store.tx {
            val admin = users.values.first { it.email == ADMIN }
            fun say(text: String) = postMessage(channels[channelId]!!, admin, JsonObject(mapOf("content" to JsonPrimitive(text))))
            say("Сообщение из пуша").also { m -> repeat(70) { say("Поздний ответ $it") } }
        }
        signIn()
        val nm = ApplicationProvider.getApplicationContext<Application>().getSystemService(NotificationManager::class.java)!!
        for (type in listOf("chat_message", "mention")) {
            val data = mapOf("type" to type, "title" to "Администратор", "body" to "Сообщение из пуша",
                "channel_id" to channelId, "message_id" to target.id.toString())
            Robolectric.buildService(MidedorFcmService::class.java).create().get()
                .onMessageReceived(RemoteMessage.Builder("app@fcm").setData(data).build())
            // The newest notification is this iteration's; `savedIntent` is the intent its tap
            // would send.
            val tap = shadowOf(shadowOf(nm).allNotifications.last().contentIntent).savedIntent
            // `use` closes the activity before the next push type is tried.
            ActivityScenario.launch<MainActivity>(tap).use {
                compose.waitUntil(20_000) { compose.onAllNodes(hasText("Сообщение из пуша")).fetchSemanticsNodes().isNotEmpty() }
            }
        }
    }
}
