/*
 * Tests ChatReducer.reduce as a pure function. It takes a ChatState and a ChatAction and returns
 * the new state together with a list of ChatEffect values. No dispatcher, API or database is
 * involved. The reduce helper chains several actions, and msg builds messages from user u2 with
 * createdAt in epoch seconds. The base state open is channel c1 viewed by user u1.
 */
package com.midedor.shared.chat.store

import com.midedor.shared.domain.model.Message
import com.midedor.shared.domain.model.MessageReaction
import com.midedor.shared.domain.model.MessageStatus
import com.midedor.shared.domain.model.MessageType
import com.midedor.shared.jobs.MediaUploadJob
import com.midedor.shared.jobs.MessageSendJob
import com.midedor.shared.jobs.ReactionJob
import com.midedor.shared.jobs.ReadMarkerJob
import kotlinx.datetime.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ChatReducerTest {
    /**
     * Content defaults to "m" plus the id; the search test passes its own text.
     */
    private fun msg(id: String, at: Long, content: String? = "m$id", reactions: List<MessageReaction> = emptyList()) =
        Message(id = id, channelId = "c1", senderId = "u2", senderName = "B", content = content,
            createdAt = Instant.fromEpochSeconds(at), reactions = reactions)

    private val open = ChatState(channelId = "c1", currentUserId = "u1")

    private fun reduce(state: ChatState, vararg actions: ChatAction): Pair<ChatState, List<ChatEffect>> {
        var s = state
        var effects = emptyList<ChatEffect>()
        // Effects are overwritten at each step, so only the last action's effects come back; in
        // the reaction test addEffects holds just the effect of the "🔥" add.
        actions.forEach { ChatReducer.reduce(s, it).let { (ns, e) -> s = ns; effects = e } }
        return s to effects
    }

    // ── Sending and confirming ──────────────────────────────────────────

    @Test
    fun sendTextShowsPendingMessageAndQueuesJobTiedByNonce() {
        // Sending clears the composer text and the reply target. The job, taken from the second
        // effect, is linked to the optimistic message by its temp id and client nonce.
        val (s, effects) = reduce(open.copy(composerText = "hi", replyingTo = msg("7", 1)), ChatAction.SendTextMessage("hi", "7"))
        val temp = s.messages.single()
        assertTrue(temp.id.startsWith("temp_"))
        assertEquals(MessageStatus.PENDING, temp.status)
        assertTrue(temp.isMine)
        val job = (effects[1] as ChatEffect.EnqueueJob).job as MessageSendJob
        assertEquals(temp.id, job.optimisticMessageId)
        assertEquals(temp.clientNonce, job.clientNonce)
        assertEquals("7", job.replyToId)
        assertEquals("", s.composerText)
        assertEquals(null, s.replyingTo)
    }

    @Test
    fun confirmedMessageTakesTheTempSlotAndARepeatIsNotDuplicated() {
        val withTemp = open.copy(messages = listOf(msg("temp_1", 5), msg("1", 1)))
        val confirmed = msg("2", 5)
        // The confirmed "2" takes temp_1's place at the head of the list instead of being added.
        // The repeat delivery without a temp id matches the existing "2" and adds nothing.
        val (s, _) = reduce(withTemp, ChatAction.MessageReceived(confirmed, "temp_1"), ChatAction.MessageReceived(confirmed))
        assertEquals(listOf("2", "1"), s.messages.map { it.id })
    }

    @Test
    fun sendFailedKeepsMessageForRetryAndRetryReuploadsOnlyLocalMedia() {
        // A failed send keeps the message, marked FAILED, and emits only MarkMessageFailed.
        val (failed, effects) = reduce(open.copy(messages = listOf(msg("temp_1", 5))), ChatAction.SendFailed("temp_1", "x"))
        assertEquals(MessageStatus.FAILED, failed.messages.single().status)
        assertEquals(listOf(ChatEffect.MarkMessageFailed("temp_1")), effects)

        val local = msg("temp_2", 6).copy(type = MessageType.IMAGE, mediaUrl = "/data/files/a.jpg")
        val (_, localRetry) = reduce(open, ChatAction.RetryMessage(local))
        // A media URL that is still a local path means the file was never uploaded, so a retry
        // queues a MediaUploadJob for that path.
        assertEquals("/data/files/a.jpg", ((localRetry.single() as ChatEffect.EnqueueJob).job as MediaUploadJob).localFilePath)

        val uploaded = local.copy(mediaUrl = "http://localhost/api/v1/media/file/a.jpg")
        val (_, remoteRetry) = reduce(open, ChatAction.RetryMessage(uploaded))
        // Once the media URL is an http address, the retry only needs to send the message, so the
        // job is a MessageSendJob.
        assertTrue((remoteRetry.single() as ChatEffect.EnqueueJob).job is MessageSendJob)
    }

    @Test
    fun retrySendsAgainUnderTheMessagesOwnNonce() {
        val failed = msg("temp_3", 7).copy(status = MessageStatus.FAILED, clientNonce = "n3")
        val (_, effects) = reduce(open, ChatAction.RetryMessage(failed))
        assertEquals("n3", ((effects.single() as ChatEffect.EnqueueJob).job as MessageSendJob).clientNonce)
    }

    // ── Paging ──────────────────────────────────────────────────────────

    @Test
    fun reloadReplacesServerMessagesButKeepsInFlightTempOnes() {
        val state = open.copy(messages = listOf(msg("1", 1), msg("temp_9", 9)))
        val (s, _) = reduce(state, ChatAction.MessagesLoaded(listOf(msg("3", 3), msg("2", 2)), "cur", true))
        // The reload drops server message "1" and orders the new page by time: 3 and 2 become 2,
        // 3. Temp messages are kept and stay after the new page.
        assertEquals(listOf("2", "3", "temp_9"), s.messages.map { it.id })
        assertEquals("cur", s.nextCursor)
    }

    @Test
    fun loadMoreAsksOnceForTheNextPageAndMergesItBelow() {
        val state = open.copy(messages = listOf(msg("5", 5)), nextCursor = "cur", hasMore = true, activeHashtagFilter = "#a")
        val (loading, effects) = reduce(state, ChatAction.LoadMore)
        assertEquals(listOf(ChatEffect.CallApi.LoadMessages("c1", cursor = "cur", hashtag = "#a")), effects)
        // While the page is loading, a second LoadMore produces no effect, so the page is
        // requested once.
        assertEquals(emptyList<ChatEffect>(), ChatReducer.reduce(loading, ChatAction.LoadMore).second)

        val (s, _) = reduce(loading, ChatAction.MessagesLoaded(listOf(msg("3", 3), msg("4", 4)), null, false))
        assertEquals(listOf("3", "4", "5"), s.messages.map { it.id })
        assertFalse(s.isRefreshing)
        // After a page with hasMore = false, LoadMore produces no request.
        assertEquals(emptyList<ChatEffect>(), ChatReducer.reduce(s, ChatAction.LoadMore).second)
    }

    @Test
    fun aroundMessageLoadKeepsTheHashtagFilter() {
        val (_, effects) = reduce(open.copy(activeHashtagFilter = "#a"), ChatAction.LoadMessages("c1", aroundMessageId = "42"))
        assertEquals(listOf(ChatEffect.CallApi.LoadMessages("c1", hashtag = "#a", aroundMessageId = "42")), effects)
    }

    @Test
    fun reconnectSyncsAfterTheNumericallyHighestServerId() {
        // Ids compare as numbers: as text, "99" would outrank "100". temp_500 is not a server id
        // and is skipped.
        val state = open.copy(messages = listOf(msg("100", 1), msg("99", 2), msg("temp_500", 3)))
        assertEquals(
            listOf(ChatEffect.CallApi.SyncMessages("c1", afterId = "100")),
            reduce(state, ChatAction.ConnectionStateChanged(true)).second,
        )
        // With no server ids to sync after, reconnecting reloads the channel instead.
        assertEquals(
            listOf(ChatEffect.CallApi.LoadMessages("c1")),
            reduce(open.copy(messages = listOf(msg("temp_1", 1))), ChatAction.ConnectionStateChanged(true)).second,
        )
    }

    // ── Edit, delete, reactions ─────────────────────────────────────────

    @Test
    fun confirmEditSendsTheEditAndTheUpdateReachesPinnedCopy() {
        val m = msg("1", 1)
        val (editing, effects) = reduce(open.copy(messages = listOf(m), pinnedMessages = listOf(m)),
            ChatAction.BeginEdit(m), ChatAction.ConfirmEdit("new"))
        assertEquals(listOf(ChatEffect.CallApi.EditMessage("c1", "1", "new")), effects)
        assertEquals(null, editing.editingMessage)

        // The server's update replaces both the list copy and the pinned copy of message "1".
        val (s, _) = reduce(editing, ChatAction.MessageUpdated(m.copy(content = "new")))
        assertEquals("new", s.messages.single().content)
        assertEquals("new", s.pinnedMessages.single().content)
    }

    @Test
    fun deleteDropsTempMessageLocallyButSoftDeletesServerMessage() {
        val state = open.copy(messages = listOf(msg("temp_1", 1).copy(clientNonce = "n1"), msg("2", 2)))
        // A temp message was never stored on the server, so it is removed locally and its pending
        // job is discarded by id and nonce.
        val (s1, e1) = reduce(state, ChatAction.DeleteMessage("temp_1"))
        assertEquals(listOf("2"), s1.messages.map { it.id })
        assertEquals(listOf(ChatEffect.DiscardPendingMessage("temp_1", "n1")), e1)

        // A server message stays in the list marked deleted, and the deletion is sent to the API.
        val (s2, e2) = reduce(s1, ChatAction.DeleteMessage("2"))
        assertTrue(s2.messages.single().isDeleted)
        assertEquals(listOf(ChatEffect.CallApi.DeleteMessage("c1", "2")), e2)
    }

    @Test
    fun reactionAddAndRemoveAdjustCountsAndQueueJobs() {
        val state = open.copy(messages = listOf(msg("1", 1, reactions = listOf(MessageReaction("👍", 2)))))
        // "👍" goes from 2 to 3 and is marked as the user's own; "🔥" is new with count 1.
        val (added, addEffects) = reduce(state, ChatAction.AddReaction("1", "👍"), ChatAction.AddReaction("1", "🔥"))
        assertEquals(listOf(MessageReaction("👍", 3, true), MessageReaction("🔥", 1, true)), added.messages.single().reactions)
        assertTrue(((addEffects.single() as ChatEffect.EnqueueJob).job as ReactionJob).add)

        // Removing "👍" brings it back to 2 and clears the own mark; "🔥" falls from 1 to 0 and
        // drops out of the list.
        val (removed, removeEffects) = reduce(added, ChatAction.RemoveReaction("1", "👍"), ChatAction.RemoveReaction("1", "🔥"))
        assertEquals(listOf(MessageReaction("👍", 2, false)), removed.messages.single().reactions)
        assertFalse(((removeEffects.single() as ChatEffect.EnqueueJob).job as ReactionJob).add)
    }

    // ── Read markers, mute, search ──────────────────────────────────────

    @Test
    fun markReadSkipsTempIdsAndOtherwiseQueuesMarkerAndClearsUnread() {
        val state = open.copy(channelUnreadCount = 4)
        // A temp id has no server message to mark, so the state comes back unchanged with no
        // effects.
        assertEquals(state to emptyList<ChatEffect>(), ChatReducer.reduce(state, ChatAction.MarkRead("temp_1")))
        val (s, effects) = reduce(state, ChatAction.MarkRead("9"))
        assertEquals(0, s.channelUnreadCount)
        assertEquals(listOf(ChatEffect.EnqueueJob(ReadMarkerJob("c1", "9")), ChatEffect.EmitChannelRead("c1")), effects)
    }

    @Test
    fun muteToggleIsIgnoredWhileASaveIsInFlight() {
        // The mute flag flips at once, and the API call carries the old value, currentlyMuted =
        // false.
        val (saving, effects) = reduce(open, ChatAction.ToggleMute)
        assertTrue(saving.isMuted)
        assertEquals(listOf(ChatEffect.CallApi.ToggleMute("c1", currentlyMuted = false)), effects)
        // While that save is pending, a second toggle returns the same state and emits nothing.
        assertEquals(saving to emptyList<ChatEffect>(), ChatReducer.reduce(saving, ChatAction.ToggleMute))
    }

    @Test
    fun searchCountsOccurrencesAndWrapsBackward() {
        val state = open.copy(messages = listOf(msg("1", 1, "Hello hello"), msg("2", 2, "nothing"), msg("3", 3, "LO")))
        // Matching ignores case. "lo" occurs twice in "Hello hello" and once in "LO", giving 3
        // occurrences over messages 1 and 3. SearchPrevious then scrolls to the last match,
        // message 3.
        val (s, effects) = reduce(state, ChatAction.UpdateSearchQuery("lo"), ChatAction.SearchPrevious)
        assertEquals(listOf("1", "3"), s.matchedMessageIds)
        assertEquals(3, s.totalMatchCount)
        assertEquals(listOf(ChatEffect.ScrollTo("3")), effects)
    }
}
