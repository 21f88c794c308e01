/*
 * Drives MainActivity's chat list for a signed-in user against the test server. The tests cover
 * seeded channels and previews, message.new and channel.read events arriving over the socket,
 * pull-to-refresh, opening a direct dialog from a write card, which write cards appear, and
 * long-press muting, plus one check made directly on ChatListViewModel. Server data changes inside
 * server.store.tx, and adminWrites stores a message and can push it to the app. Compose waits poll
 * the UI, while awaitMain pumps the Robolectric main looper for the view-model test. resetServer
 * undoes each field a test changes, since the server persists across the class.
 */
package com.midedor.app.ui.chat

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ActivityScenario
import com.midedor.app.MainActivity
import com.midedor.testing.AppTest
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.midedor.app.viewmodel.ChatListViewModel
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Message
import stubs.now
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Chat list jobs, run from MainActivity with a signed-in user against the stand-in server. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ChatListScreenTest : AppTest() {
    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    /**
     * The general channel, the signed-in user and the administrator. Messages, reads and
     * direct-channel members in the tests are matched against these ids.
     */
    private val general = "c0000000-0000-4000-8000-000000000001"
    private val userId = "00000000-0000-4000-8000-000000000003"
    private val adminId = "00000000-0000-4000-8000-000000000001"

    private var scenario: ActivityScenario<MainActivity>? = null

    /**
     * The "Общий чат" card showing means the first channel load has reached the screen.
     */
    private fun openChatList() {
        signIn()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitUntilAtLeastOneExists(hasText("Общий чат"), 10_000)
    }

    /**
     * Events sent before the socket is open would never reach the app, so tests that push wait for
     * this first.
     */
    private fun waitForSocket() = compose.waitUntil(10_000) { socketOpen() }

    /** A message from the admin (or [from]) in the general channel, stored on the server; [push] also sends message.new. */
    private fun adminWrites(text: String, push: Boolean = true, from: String = adminId): Long = server.store.tx {
        // nextMessageId++ takes the store's next id and advances the counter, so each call gets a
        // new, larger id.
        val m = Message(nextMessageId++, general, from, text, "text", null, null, null, now(), null, null, "", null)
        messages[m.id] = m
        // With push false the message exists only on the server, so the app sees it only after a
        // reload.
        if (push) sendMessage("message.new", m)
        m.id
    }

    @Test
    fun listShowsChannelsWithLastMessage() {
        openChatList()
        compose.onNodeWithText("Объявления").assertExists()
        compose.onNodeWithText("Новый эфир в пятницу в 19:00").assertExists()
        // The general channel's seeded unread count.
        compose.onNodeWithText("3").assertExists() // unread in the general channel
    }

    @Test
    fun newMessageOverTheSocketUpdatesPreviewAndUnread() {
        openChatList()
        waitForSocket()
        adminWrites("Живое сообщение")
        compose.waitUntilAtLeastOneExists(hasText("Живое сообщение"), 10_000)
        // A message from another sender raises the general channel's badge from 3 to 4.
        compose.onNodeWithText("4").assertExists()
    }

    @Test
    fun ownMessagesDoNotCountAsUnreadAndAReadOnAnotherDeviceClearsTheBadge() {
        openChatList()
        waitForSocket()
        // Sent as the signed-in user. The preview changes but the badge stays at 3, because the
        // user's own messages are not counted.
        adminWrites("С другого устройства", from = userId)
        compose.waitUntilAtLeastOneExists(hasText("С другого устройства"), 10_000)
        compose.onNodeWithText("3").assertExists()
        server.store.tx {
            // The read marker is pushed only to this user, standing for a read made on another
            // device. It clears the general channel's badge without any tap in the app.
            send(listOf(userId), "channel.read") { buildJsonObject { put("channelId", general); put("userId", userId); put("lastReadMessageId", "1007") } }
        }
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("3")).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("2").assertExists() // the other channel keeps its count
    }

    @Test
    fun pullToRefreshReloadsTheList() {
        openChatList()
        // Renamed only on the server, with no event, so the new name can appear only through the
        // pull-to-refresh below.
        server.store.tx { channels.getValue("c0000000-0000-4000-8000-000000000002").name = "Новости команды" }
        compose.onNode(hasScrollAction()).performTouchInput { swipeDown() }
        compose.waitUntilAtLeastOneExists(hasText("Новости команды"), 10_000)
    }

    @Test
    fun writeToSupportCreatesTheDirectDialogAndOpensIt() {
        openChatList()
        compose.onNodeWithText("Написать Ольге").performClick()
        // Set equality requires a direct channel whose members are exactly these two users.
        compose.waitUntil(10_000) { server.store.tx { channels.values.any { it.type == "direct" && it.members == setOf(userId, adminId) } } }
        compose.waitUntilAtLeastOneExists(hasText("Администратор"), 10_000)
    }

    @Test
    fun writeCardsFollowTheAccountsDirectMessagePermissions() {
        // Marks that user as deleted before the list loads, so only the other write card may
        // appear.
        server.store.tx { users.getValue("00000000-0000-4000-8000-000000000002").deletedAt = now() }
        openChatList()
        compose.onNodeWithText("Написать Ольге").assertExists()
        assertTrue(compose.onAllNodes(hasText("Написать Вере")).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun longPressMutesAndUnmutesTheChannel() {
        openChatList()
        compose.onNodeWithText("Общий чат").performTouchInput { longClick() }
        sheetAction("Отключить уведомления")
        // Polls the server's mute map rather than the UI, because the save goes through the
        // network.
        awaitMain { server.store.tx { users.getValue(userId).mutes.containsKey(general) } }
        compose.waitUntilAtLeastOneExists(hasContentDescription("Уведомления отключены"), 10_000)
        compose.onNodeWithText("Общий чат").performTouchInput { longClick() }
        sheetAction("Включить уведомления")
        awaitMain { server.store.tx { !users.getValue(userId).mutes.containsKey(general) } }
    }

    /**
     * At the view-model level: the list shows its own status re-check only when the channel fetch
     * is refused for a signed-in account the app still holds as verified (a pending account at
     * start goes to the pending screen instead), so the screen cannot be brought to it from the start.
     */
    @Test
    fun pendingAccountRechecksItsStatusFromTheList() {
        signIn()
        // The status changes on the server after sign-in, so the app still holds the account as
        // verified when it fetches channels.
        server.store.tx { users.getValue(userId).verificationStatus = "pending" }
        val store = ViewModelStore()
        // A private ViewModelStore gives the view model a scope that lives until store.clear() at
        // the end of the test, and the factory builds it from Koin.
        val viewModel = ViewModelProvider(store, viewModelFactory { initializer { koin.get<ChatListViewModel>() } })[ChatListViewModel::class.java]
        viewModel.ensureLoaded()
        // No composition runs here, so main-thread work is drained by awaitMain and not by the
        // compose rule.
        awaitMain { viewModel.uiState.error != null }
        assertTrue(viewModel.uiState.error!!.contains("модерации"))
        server.store.tx { users.getValue(userId).verificationStatus = "verified" }
        // After the server reports verified again, this re-check has to reload the channels and
        // clear the error.
        viewModel.checkVerificationStatus()
        awaitMain { viewModel.uiState.channels.isNotEmpty() }
        assertNull(viewModel.uiState.error)
        store.clear()
    }

    /** Taps an action of the long-press sheet once the sheet has slid fully in. */
    private fun sheetAction(label: String) {
        // The label must exist and also be displayed. The existence check comes first, because
        // onNodeWithText throws when no node matches, and the display check waits out the sheet's
        // slide-in.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText(label)).fetchSemanticsNodes().isNotEmpty() && compose.onNodeWithText(label).isDisplayed() }
        compose.onNodeWithText(label).performClick()
    }

    /**
     * Gives up after 10 seconds with an IllegalStateException.
     */
    private fun awaitMain(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Runs the tasks posted to the main looper so that view-model state updates are
            // applied. The 20 ms sleep that follows lets background threads progress between
            // checks.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** The stand-in server lives for the whole class: undo what a test changed. */
    @After
    fun resetServer() {
        // Each line undoes one test's change: mutes and the pending status, the deleted user, the
        // direct dialog, the renamed channel, and messages the tests added.
        scenario?.close()
        server.store.tx {
        users.getValue(userId).apply { mutes.clear(); verificationStatus = "verified" }
        users.getValue("00000000-0000-4000-8000-000000000002").deletedAt = null
        channels.values.removeIf { it.type == "direct" }
        channels.getValue("c0000000-0000-4000-8000-000000000002").name = "Объявления"
        messages.keys.removeIf { it >= 1007 }
    } }
}
