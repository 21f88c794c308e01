/*
 * Turns each chat effect into work: repository calls, job queuing, send-pipeline routing, or
 * optional UI callbacks, with results fed back into the store as dispatched actions. API calls and
 * job enqueuing run in coroutines launched on the caller's scope, while local database edits and
 * UI callbacks run at once on the calling thread. Repository results are handled through onSuccess
 * and onFailure, and most failures become a LoadFailed action carrying a message. The store's
 * current state is read only for the user id when sending and for the mute flag when a channel
 * loads.
 */
package com.midedor.shared.chat.store

import com.midedor.shared.chat.send.SendPipeline
import com.midedor.shared.chat.send.toMessageDraft
import com.midedor.shared.domain.repository.ChatRepository
import com.midedor.shared.jobs.MessageSendJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Switches on [ChatEffect] variants and chains the results back into [ChatStore] via dispatched actions.
 *
 * The UI callbacks ([onScrollTo], [onShowError], [onNavigateTo]) are optional; when one is null,
 * the matching effect is ignored.
 */
class ChatEffectExecutor(
    private val store: ChatStore,
    private val chatRepository: ChatRepository,
    private val jobEnqueuer: JobEnqueuer,
    private val channelReadNotifier: ChannelReadNotifier?,
    // UI callbacks — each defaults to null.
    private val onScrollTo: ((String) -> Unit)? = null,
    private val onShowError: ((String) -> Unit)? = null,
    private val onNavigateTo: ((ChatNavDestination) -> Unit)? = null,
    // Optional — when non-null, EnqueueJob effects whose job converts to a draft are routed
    // through SendPipeline instead of JobEnqueuer.
    val sendPipeline: SendPipeline? = null,
) {
    /**
     * Each call handles exactly one effect; the caller supplies the scope, so any coroutine
     * started here ends when that scope is cancelled.
     */
    fun execute(effect: ChatEffect, scope: CoroutineScope) {
        when (effect) {
            is ChatEffect.CallApi -> executeApiCall(effect, scope)

            is ChatEffect.EnqueueJob -> {
                // Route through SendPipeline when available and the job maps to a draft.
                // Fall back to JobEnqueuer.
                scope.launch {
                    // Copying the property into a local lets the null check below smart-cast it
                    // for the enqueue call.
                    val pipeline = sendPipeline
                    // A null draft means this job cannot go through the pipeline, which sends it
                    // to JobEnqueuer even when a pipeline exists.
                    val draft = effect.job.toMessageDraft()
                    if (pipeline != null && draft != null) {
                        // A text the channel refuses (the server answers 403 for good) is not
                        // queued: once the server confirms the refusal the message shows failed,
                        // with its retry.
                        val uid = store.state.value.currentUserId
                        // The check is skipped when no user id is known yet, so the draft is
                        // enqueued without it.
                        if (uid != null && !chatRepository.composerCanSendText(draft.channelId, uid)) {
                            // After onSendForbidden the permission is asked again, and the message
                            // is failed only if it is still refused; if the second check passes,
                            // the draft is enqueued as usual.
                            chatRepository.onSendForbidden(draft.channelId, uid)
                            if (!chatRepository.composerCanSendText(draft.channelId, uid)) {
                                // The failed message is keyed by the job's optimistic id, the same
                                // temp id under which the pending message was shown.
                                val tempId = (effect.job as MessageSendJob).optimisticMessageId
                                store.dispatch(ChatAction.SendFailed(tempId, "Не удалось отправить сообщение"))
                                return@launch
                            }
                        }
                        // Reached when the user id is null, the first check passes, or the recheck
                        // passes.
                        pipeline.enqueue(draft)
                    } else {
                        // Used when no pipeline is set or the job yields no draft.
                        jobEnqueuer.enqueue(effect.job)
                    }
                }
            }

            is ChatEffect.InsertOptimisticMessage ->
                chatRepository.insertPendingMessageToDb(effect.message)

            is ChatEffect.DiscardPendingMessage -> {
                // The local row is removed first, then every pending send is cancelled under both
                // keys; setOfNotNull drops a null nonce and collapses the two when they are equal,
                // so a send with nonce "n1" and temp id "t1" gets two cancel calls, and one with
                // no nonce gets one.
                chatRepository.discardLocalMessage(effect.messageId)
                // Pipeline sends are keyed by the nonce, other sends by the temp id.
                setOfNotNull(effect.clientNonce, effect.messageId).forEach { sendPipeline?.cancel(it) }
            }

            is ChatEffect.MarkMessageFailed ->
                chatRepository.updateMessageStatus(effect.messageId, "FAILED".lowercase())

            is ChatEffect.EmitChannelRead ->
                channelReadNotifier?.notify(effect.channelId)

            is ChatEffect.ScrollTo ->
                onScrollTo?.invoke(effect.messageId)

            is ChatEffect.ShowError ->
                onShowError?.invoke(effect.message)

            is ChatEffect.NavigateTo ->
                onNavigateTo?.invoke(effect.destination)
        }
    }

    /**
     * Each API effect gets its own coroutine, so several calls can be in flight at once and their
     * result actions reach the store in whatever order they finish.
     */
    private fun executeApiCall(effect: ChatEffect.CallApi, scope: CoroutineScope) {
        scope.launch {
            when (effect) {
                is ChatEffect.CallApi.LoadMessages -> {
                    // A successful page is passed on as its items, next cursor and hasMore flag;
                    // when the exception has no message, the fixed fallback text is used.
                    chatRepository.getMessages(effect.channelId, effect.cursor, effect.hashtag, effect.aroundMessageId)
                        .onSuccess { page ->
                            store.dispatch(
                                ChatAction.MessagesLoaded(page.items, page.nextCursor, page.hasMore),
                            )
                        }
                        .onFailure { e ->
                            store.dispatch(ChatAction.LoadFailed(e.message ?: "Не удалось загрузить сообщения"))
                        }
                }
                is ChatEffect.CallApi.LoadChannel -> {
                    // The loaded channel carries no mute flag; it keeps the state's, which only
                    // MuteStateUpdated changes (from the profile on open, or ToggleMute), whichever
                    // of the two answers lands first.
                    chatRepository.getChannel(effect.channelId)
                        .onSuccess { channel ->
                            store.dispatch(
                                ChatAction.ChannelLoaded(
                                    name = channel.name,
                                    type = channel.type,
                                    canSendText = channel.canSendText,
                                    unreadCount = channel.unreadCount,
                                    isMuted = store.state.value.isMuted,
                                    onlineCount = channel.onlineCount,
                                ),
                            )
                        }
                        .onFailure { e ->
                            store.dispatch(ChatAction.LoadFailed(e.message ?: "Не удалось загрузить канал"))
                        }
                }
                is ChatEffect.CallApi.LoadPinnedMessages -> {
                    // Success swaps in the whole pinned list.
                    chatRepository.listPinnedMessages(effect.channelId)
                        .onSuccess { pinned -> store.dispatch(ChatAction.PinnedMessagesUpdated(pinned)) }
                    // Failure is ignored.
                }
                is ChatEffect.CallApi.LoadChannelHashtags -> {
                    // Success passes the hashtags straight into the store.
                    chatRepository.getChannelHashtags(effect.channelId)
                        .onSuccess { hashtags -> store.dispatch(ChatAction.HashtagsLoaded(hashtags)) }
                    // Failure is ignored.
                }
                is ChatEffect.CallApi.SyncMessages -> Unit
                is ChatEffect.CallApi.StartTyping -> {
                    // Typing indicators are best-effort; errors are swallowed.
                    try {
                        chatRepository.startTyping(effect.channelId)
                    } catch (e: Exception) {
                    }
                }
                is ChatEffect.CallApi.StopTyping -> {
                    // Stop mirrors start: any exception is dropped and no action is dispatched
                    // either way.
                    try {
                        chatRepository.stopTyping(effect.channelId)
                    } catch (e: Exception) {
                    }
                }
                is ChatEffect.CallApi.ToggleMute -> {
                    // Muting sets a far-future "muted until" date; unmuting clears it.
                    val mutedUntil = if (!effect.currentlyMuted) "2099-12-31T00:00:00Z" else null
                    // Both outcomes dispatch a mute state, so the store always gets an answer. For
                    // example, with currentlyMuted false a non-null muted-until value is sent;
                    // success dispatches true and failure dispatches false.
                    chatRepository.setNotificationsMute(effect.channelId, mutedUntil)
                        .onSuccess { store.dispatch(ChatAction.MuteStateUpdated(!effect.currentlyMuted)) }
                        .onFailure {
                            // Keep the previous mute state on failure.
                            store.dispatch(ChatAction.MuteStateUpdated(effect.currentlyMuted))
                        }
                }
                is ChatEffect.CallApi.EditMessage -> {
                    // Success dispatches nothing here; only a failure reaches the store, as
                    // LoadFailed with the exception message appended.
                    chatRepository.editMessage(effect.channelId, effect.messageId, effect.newContent)
                        .onFailure { e ->
                            store.dispatch(
                                ChatAction.LoadFailed("Не удалось отредактировать: ${e.message}"),
                            )
                        }
                }
                is ChatEffect.CallApi.DeleteMessage -> {
                    // As with edits, only failure is reported, through the shared LoadFailed
                    // action.
                    chatRepository.deleteMessage(effect.channelId, effect.messageId)
                        .onFailure { e ->
                            store.dispatch(ChatAction.LoadFailed("Не удалось удалить: ${e.message}"))
                        }
                }
                // Nothing to do for these here.
                is ChatEffect.CallApi.SetActiveChannel,
                is ChatEffect.CallApi.ClearActiveChannel,
                -> Unit
                is ChatEffect.CallApi.PinMessage -> {
                    // Pinning does not reload the pinned list here; only a failure is dispatched.
                    chatRepository.pinMessage(effect.channelId, effect.messageId)
                        .onFailure { e ->
                            store.dispatch(ChatAction.LoadFailed("Не удалось закрепить: ${e.message}"))
                        }
                }
                is ChatEffect.CallApi.UnpinMessage -> {
                    // Same pattern as pinning: success is silent and failure becomes LoadFailed.
                    chatRepository.unpinMessage(effect.channelId, effect.messageId)
                        .onFailure { e ->
                            store.dispatch(ChatAction.LoadFailed("Не удалось открепить: ${e.message}"))
                        }
                }
                is ChatEffect.CallApi.GetMessageReaders -> {
                    // Readers have their own success and failure actions instead of the shared
                    // LoadFailed, with a fallback text when the exception has no message.
                    chatRepository.getMessageReaders(effect.channelId, effect.messageId)
                        .onSuccess { readers ->
                            store.dispatch(ChatAction.ReadByListLoaded(readers))
                        }
                        .onFailure { e ->
                            store.dispatch(ChatAction.ReadByListFailed(e.message ?: "Не удалось загрузить"))
                        }
                }
                is ChatEffect.CallApi.ForwardMessage -> {
                    // Parameters are passed by name because both channel ids share a type; only
                    // failure is dispatched.
                    chatRepository.forwardMessage(
                        sourceChannelId = effect.sourceChannelId,
                        targetChannelId = effect.targetChannelId,
                        messageId = effect.messageId,
                    ).onFailure { e ->
                        store.dispatch(ChatAction.LoadFailed("Не удалось переслать: ${e.message}"))
                    }
                }
                is ChatEffect.CallApi.LoadForwardChannels -> {
                    // All channels are fetched and the current one is removed, so it is never
                    // offered as a forward target.
                    chatRepository.getChannels()
                        .onSuccess { channels ->
                            val filtered = channels.filter { it.id != effect.currentChannelId }
                            // Example: channels A, B and C with current channel B dispatch [A, C];
                            // if no id matches, the full list passes through.
                            store.dispatch(ChatAction.ForwardChannelsLoaded(filtered))
                        }
                        .onFailure { e ->
                            store.dispatch(ChatAction.LoadFailed("Не удалось загрузить каналы: ${e.message}"))
                        }
                }
            }
        }
    }
}
