/*
 * Describes, as plain data, the side effects the chat store asks for: queued jobs, read notices,
 * UI actions, optimistic message changes, and server calls grouped under CallApi. Because both
 * interfaces are sealed, a handler can match them exhaustively with when, and the nested CallApi
 * lets it send every server call down one branch.
 */
package com.midedor.shared.chat.store

import com.midedor.shared.domain.model.Message
import com.midedor.shared.jobs.Job

/**
 * Each effect is a data class, so two effects with equal fields compare equal.
 */
sealed interface ChatEffect {
    data class EnqueueJob(val job: Job) : ChatEffect

    data class EmitChannelRead(val channelId: String) : ChatEffect

    // UI effects
    data class NavigateTo(val destination: ChatNavDestination) : ChatEffect

    data class ScrollTo(val messageId: String) : ChatEffect

    data class ShowError(val message: String) : ChatEffect

    data class InsertOptimisticMessage(val message: Message) : ChatEffect

    data class MarkMessageFailed(val messageId: String) : ChatEffect

    /** A never-confirmed message the user deleted: its stored copy and queued send are dropped. */
    data class DiscardPendingMessage(val messageId: String, val clientNonce: String?) : ChatEffect

    sealed interface CallApi : ChatEffect {
        data class LoadChannel(val channelId: String) : CallApi

        data class SetActiveChannel(val channelId: String) : CallApi

        data class ClearActiveChannel(val channelId: String) : CallApi

        /**
         * Cursor, hashtag and aroundMessageId all default to null, so LoadMessages(channelId) asks
         * for messages with none of these three set.
         */
        data class LoadMessages(val channelId: String, val cursor: String? = null, val hashtag: String? = null, val aroundMessageId: String? = null) : CallApi

        data class SyncMessages(val channelId: String, val afterId: String) : CallApi

        data class EditMessage(val channelId: String, val messageId: String, val newContent: String) : CallApi

        data class DeleteMessage(val channelId: String, val messageId: String) : CallApi

        data class LoadPinnedMessages(val channelId: String) : CallApi

        data class PinMessage(val channelId: String, val messageId: String) : CallApi

        data class UnpinMessage(val channelId: String, val messageId: String) : CallApi

        data class ToggleMute(val channelId: String, val currentlyMuted: Boolean) : CallApi

        /**
         * Unlike the other calls, this one names two channels as well as the message id.
         */
        data class ForwardMessage(
            val sourceChannelId: String,
            val targetChannelId: String,
            val messageId: String,
        ) : CallApi

        data class LoadForwardChannels(val currentChannelId: String) : CallApi

        data class LoadChannelHashtags(val channelId: String) : CallApi

        data class GetMessageReaders(val channelId: String, val messageId: String) : CallApi

        data class StartTyping(val channelId: String) : CallApi

        data class StopTyping(val channelId: String) : CallApi
    }
}
