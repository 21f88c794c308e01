/*
 * Calls MainActivity.parseIntentRoute directly, without starting an activity, for deep links and
 * push intents. Each case builds an intent, parses it, and either compares the resulting route or
 * expects null for rejected input.
 */
package com.midedor.app

import android.app.Application
import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The rules by which MainActivity turns a deep link or a push tap into a route. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class IntentRouteRulesTest {
    private val channel = "c0000000-0000-4000-8000-000000000001"

    private fun link(url: String) = MainActivity.parseIntentRoute(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

    /**
     * Builds an extras-only intent with notification_type and any extra string pairs, as a push
     * tap would carry them.
     */
    private fun push(type: String, vararg extras: Pair<String, String>) =
        MainActivity.parseIntentRoute(Intent().putExtra("notification_type", type).apply { extras.forEach { putExtra(it.first, it.second) } })

    @Test
    fun deepLinkNeedsTheAppHostAChannelIdAndAValidMessageFragment() {
        // A valid link keeps the message id taken from the msg- fragment.
        assertEquals(NotificationNavigation.ChatRoom(channel, "1003"), link("https://messenger.example/chat/$channel#msg-1003"))
        // Host matching ignores case and http is accepted. A fragment id holding an encoded space
        // drops the message id but keeps the channel.
        assertEquals(NotificationNavigation.ChatRoom(channel, null), link("http://MESSENGER.example/chat/$channel#msg-a%20b"))
        // A fragment without the msg- prefix is ignored rather than rejected.
        assertEquals(NotificationNavigation.ChatRoom(channel, null), link("https://messenger.example/chat/$channel#other"))
        // Other hosts, ids that are not channel ids and paths other than /chat give no route.
        assertNull(link("https://chat-app.example/chat/$channel"))
        assertNull(link("https://messenger.example/chat/not-a-channel"))
        assertNull(link("https://messenger.example/post/$channel"))
    }

    @Test
    fun pushTypesMapToTheirRoutesAndBadIdsGiveNone() {
        assertEquals(NotificationNavigation.PostDetail("p-1"), push("new_post", "notification_post_id" to "p-1"))
        // A post id containing ../ is rejected.
        assertNull(push("comment_reply", "notification_post_id" to "../p"))
        assertEquals(
            NotificationNavigation.ChatRoom(channel, "1004"),
            push("mention", "notification_channel_id" to channel, "notification_message_id" to "1004"),
        )
        // A malformed channel id gives no route.
        assertNull(push("chat_message", "notification_channel_id" to "short"))
        // account_verified needs no extras and routes to the feed.
        assertEquals(NotificationNavigation.Feed, push("account_verified"))
        // Unknown push types give null.
        assertNull(push("something_else"))
    }
}
