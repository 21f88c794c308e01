/*
 * Tests the chat list's cards through MainActivity: what a direct-dialog card and the general
 * channel's card show, and whether a pull-to-refresh removes a dialog the server no longer lists.
 * Each test changes server.store inside tx, signs in and launches the activity through
 * openListWithDialog, then polls the semantics tree until the expected nodes appear or disappear.
 * The second test also reads the app's ChannelCacheRepository, so it checks both the screen and
 * the local cache. cleanUp closes the activity and undoes each server change the tests make, so
 * later tests start from the seeded data.
 */
package com.midedor.app.ui.chat

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.SemanticsMatcher
import androidx.test.core.app.ActivityScenario
import com.midedor.app.MainActivity
import com.midedor.shared.data.repository.chat.ChannelCacheRepository
import com.midedor.testing.AppTest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.Conn
import stubs.directChannel

/** The chat list's cards against the stand-in: what a card shows, and a channel the server dropped. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1200dp")
class ChatListCardsTest : AppTest() {
    /**
     * JUnit wraps this rule in any rule with a lower order. The empty rule starts no activity, so
     * each test launches MainActivity itself through ActivityScenario.
     */
    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    /**
     * Stays null when a test fails before launching, so cleanUp has to close it null-safely.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun cleanUp() {
        scenario?.close()
        // Reverses the changes of both tests: the extra VERA connection, the direct dialog from
        // openListWithDialog, and the administrator's avatar URL.
        server.store.tx {
            conns.removeIf { it.userId == VERA }
            channels.values.removeIf { it.type == "direct" }
            users[ADMIN_ID]!!.avatarUrl = null
        }
    }

    /**
     * Passes as soon as at least one node matches. After 15 seconds with no match, waitUntil
     * throws and the test fails.
     */
    private fun waitFor(matcher: SemanticsMatcher) =
        compose.waitUntil(15_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    /** A dialog of the signed-in user with the administrator, then the chat list. */
    private fun openListWithDialog(): String {
        // Creates the dialog on the server before signing in, so the app's first channel load
        // already includes it. The returned id builds the card's test tag, and the !! fails the
        // test if no channel comes back.
        val dm = server.store.tx { directChannel(users[IRINA]!!, "admin", true)!!.id }
        signIn()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // The card's tag ends with the channel id, so this wait is tied to this dialog and not to
        // any other card.
        waitFor(hasTestTag("dm_channel_card_$dm"))
        return dm
    }

    @Test
    fun cardShowsTimeSenderCountsAndTheCounterpartysAvatar() {
        // A connection for VERA gives the card an online count, and an avatar URL under the
        // server's base URL gives the administrator's avatar an image to load.
        server.store.tx {
            conns += Conn(VERA, "vera-device")
            users[ADMIN_ID]!!.avatarUrl = "${server.baseUrl}/media/admin.jpg"
        }
        openListWithDialog()
        // "Общий чат": its last message, from the administrator half an hour ago.
        waitFor(hasText("Администратор: "))
        waitFor(hasText("Только что"))
        // Substring matches, because the counts are rendered together with a number in front of
        // the word.
        waitFor(hasText("онлайн", substring = true))
        waitFor(hasText("участников", substring = true))
        waitFor(hasContentDescription("Администратор"))
    }

    @Test
    fun aFullRefreshDropsAChannelTheServerNoLongerLists() {
        val dm = openListWithDialog()
        val card = hasTestTag("dm_channel_card_$dm")
        val cache = koin.get<ChannelCacheRepository>()
        // Blocks on the first emission of the cache flow and reports whether the dialog is still
        // cached.
        val cached = { runBlocking { cache.observeChannels().first() }.any { it.id == dm } }
        // The first load has finished once it has written the dialog to the cache (reading the
        // screen first lets the app's main thread run).
        compose.waitUntil(15_000) { compose.onAllNodes(card).fetchSemanticsNodes().isNotEmpty() && cached() }
        // The channel is removed only on the server. No event is sent, so the app keeps showing it
        // until it reloads.
        server.store.tx { channels.remove(dm) }
        compose.onNode(hasScrollAction()).performTouchInput { swipeDown() }
        // Both conditions are needed: the card must leave the screen and the entry must leave the
        // cache. A refresh that merged into the cache instead of replacing it would keep the stale
        // dialog.
        compose.waitUntil(15_000) { compose.onAllNodes(card).fetchSemanticsNodes().isEmpty() && !cached() }
    }

    /**
     * User ids the tests use to index server.store's users and conns.
     */
    companion object {
        const val ADMIN_ID = "00000000-0000-4000-8000-000000000001"
        const val VERA = "00000000-0000-4000-8000-000000000002"
        const val IRINA = "00000000-0000-4000-8000-000000000003"
    }
}
