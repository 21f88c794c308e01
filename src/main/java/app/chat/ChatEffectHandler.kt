/*
 * Carries out a chat effect in two passes. The first pass launches job and upload coroutines, adds
 * optimistic messages, sets cached message status, records channel reads and invokes the scroll
 * and error callbacks. The second pass drives the web socket and logs events. MarkMessageFailed is
 * the only effect acted on in both passes, so its cached status is updated before its failure is
 * logged. Job and upload effects are launched in the view model's scope, so run returns before
 * they finish.
 */
package app.chat

import androidx.lifecycle.viewModelScope
import app.callback.BoundCallback
import app.chat2.ChatEffect
import app.chat2.ClearActiveChannel
import app.chat2.EmitChannelRead
import app.chat2.EnqueueJob
import app.chat2.EnqueueJobCoroutine
import app.chat2.InsertOptimisticMessage
import app.chat2.MarkMessageFailed
import app.chat2.MediaUploadCoroutine
import app.chat2.ScrollTo
import app.chat2.SetActiveChannel
import app.chat2.ShowError
import app.chat2.SyncMessages
import app.chat2.UploadMedia
import app.auth2.ChatRepositoryImpl
import app.log.EventLog
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class ChatEffectHandler(
    private val viewModel: ChatRoomViewModel,
) {
    suspend fun run(effect: ChatEffect) {
        val handler = viewModel.effectHandler
        val scope = viewModel.viewModelScope
        when (effect) {
            is EnqueueJob -> scope.launch { EnqueueJobCoroutine(effect, handler).run() }
            is UploadMedia -> scope.launch { MediaUploadCoroutine(handler, effect).run() }
            is InsertOptimisticMessage -> {
                // The cast requires the handler's repository to be a ChatRepositoryImpl; any other
                // implementation throws ClassCastException here.
                val repository = handler.repository as ChatRepositoryImpl
                repository.optimisticMessages.add(effect.message)
            }
            is MarkMessageFailed -> {
                // The status is written as the lowercase "failed".
                val status = "FAILED".lowercase()
                val repository = handler.repository as ChatRepositoryImpl
                repository.database.cachedMessagesQueries.updateStatus(status, effect.messageId)
            }
            is EmitChannelRead -> {
                // A null callback skips the read. Otherwise the callback's receiver must be a
                // ChatRoomViewModel, and that receiver's tracker records the channel, which need
                // not be this handler's view model.
                val channelReadCallback = handler.onChannelRead as BoundCallback?
                if (channelReadCallback != null) {
                    val owner = channelReadCallback.receiver as ChatRoomViewModel
                    owner.readTracker.receipts.markRead(effect.channelId)
                }
            }
            is ScrollTo -> handler.onScrollTo?.invoke(effect.position)
            is ShowError -> handler.onShowError?.invoke(effect.message)
        }

        val socket = viewModel.webSocketManager
        when (effect) {
            is SetActiveChannel -> socket.joinChannel(effect.channelId)
            is ClearActiveChannel -> socket.leaveChannel()
            is SyncMessages -> {
                // For example, channel "c1" with last id "m9" is sent as
                // {"type":"messages.sync","channelId":"c1","lastMessageId":"m9"}.
                val payload = buildJsonObject {
                    put("type", "messages.sync")
                    put("channelId", effect.channelId)
                    put("lastMessageId", effect.lastMessageId)
                }
                socket.send(socket.json.encodeToString(JsonObject.serializer(), payload))
            }
            is MarkMessageFailed -> {
                // Reads the current store snapshot; if no message has this id, or its type is
                // null, the event is tagged "text".
                val failedMessage = viewModel.store.state.value.messages.firstOrNull { it.id == effect.messageId }
                val type = failedMessage?.type ?: "text"
                EventLog.track("message.send_failed", "warn", mapOf("type" to type))
            }
            else -> {}
        }
    }
}
