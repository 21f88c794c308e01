/*
 * Checks two chat-room extras at the view-model level against the server's store.
 * ModerationViewModel reports a message by another user in the general channel and then blocks
 * that sender. The report and the block must both appear in the store. Two ChatRoomViewModel
 * instances open the announcements and general channels. For the signed-in user, canSendText must
 * be false in the first and true in the second.
 */
package com.midedor.app.viewmodel.chat

import com.midedor.app.viewmodel.ChatRoomViewModel
import com.midedor.app.viewmodel.ModerationViewModel
import com.midedor.shared.wire.dto.ReportTargetType
import com.midedor.testing.AppTest
import com.midedor.testing.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Room extras at the view-model level (report / block, write gate) against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class RoomExtrasTest : AppTest() {
    private val general = "c0000000-0000-4000-8000-000000000001"
    private val announcements = "c0000000-0000-4000-8000-000000000002"

    @Test
    fun reportingAMessageAndBlockingItsSenderReachTheServer() {
        signIn()
        // Inside one store transaction, picks the first general-channel message not sent by the
        // signed-in user and returns its id as text plus its sender id; single throws unless
        // exactly one user has the USER email.
        val (messageId, senderId) = server.store.tx { messages.values.first { it.channelId == general && it.senderId != users.values.single { u -> u.email == USER }.id }.let { it.id.toString() to it.senderId } }
        val vm = koin.get<ModerationViewModel>()
        vm.reportContent(ReportTargetType.message, messageId, "spam")
        assertTrue(waitFor { vm.uiState.reportSubmitted })
        assertEquals("\"spam\"", server.store.tx { reports.single()["reason"].toString() })
        vm.blockUser(senderId)
        // Waits for both the cleared in-progress id and the refreshed blocked list, since either
        // can settle first.
        assertTrue(waitFor { vm.uiState.isBlockingUserId == null && vm.uiState.blockedUsers.any { it.id == senderId } })
        assertTrue(server.store.tx { users.values.single { it.email == USER }.blocks.containsKey(senderId) })
    }

    @Test
    fun composerIsClosedInTheAnnouncementsChannelForAUserAndOpenInTheGeneralChat() {
        signIn()
        val news = koin.get<ChatRoomViewModel>().apply { initChannel(announcements) }
        // canSendText is read only after the channel name has arrived, so the value comes from the
        // loaded channel.
        assertTrue(waitFor { news.uiState.channelName == "Объявления" })
        assertFalse(news.uiState.canSendText)
        val chat = koin.get<ChatRoomViewModel>().apply { initChannel(general) }
        assertTrue(waitFor { chat.uiState.channelName == "Общий чат" })
        assertTrue(chat.uiState.canSendText)
    }
}
