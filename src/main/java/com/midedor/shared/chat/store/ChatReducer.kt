/*
 * Turns each chat screen action into a new immutable ChatState plus a list of ChatEffect values,
 * all through the single reduce entry point. reduce performs no I/O itself and leaves API calls,
 * queued jobs, scrolling and error display to whatever runs the effects. Most actions need
 * channelId, which InitChannel sets, and until then they return the state unchanged, mostly with
 * no effects. Sends insert an optimistic message whose id starts with "temp_". mergeIncoming or
 * SendAcked later swaps it for the server copy, or SendFailed marks it FAILED so RetryMessage can
 * queue it again. Inbound message changes rerun any active search through recomputeSearch so the
 * match ids stay current.
 */
package com.midedor.shared.chat.store

import com.midedor.shared.domain.model.Message
import com.midedor.shared.domain.model.MessageReaction
import com.midedor.shared.domain.model.MessageStatus
import com.midedor.shared.domain.model.MessageType
import com.midedor.shared.domain.model.UserRole
import com.midedor.shared.domain.model.VideoFormat
import com.midedor.shared.jobs.MediaUploadJob
import com.midedor.shared.jobs.MessageSendJob
import com.midedor.shared.jobs.ReactionJob
import com.midedor.shared.jobs.ReadMarkerJob
import com.midedor.shared.util.UuidV7Generator

import kotlinx.datetime.Clock

/**
 * Holds no fields, so every call depends only on its arguments, the system clock and freshly
 * generated nonces.
 */
object ChatReducer {

    /**
     * Each action is handled in its own branch of the when. A "return" inside a branch exits
     * reduce directly with the pair built there, which is how the guard clauses on a null
     * channelId or an empty match list cut a branch short. The first element is the state to keep
     * and the second the effects to run, in list order.
     */
    fun reduce(state: ChatState, action: ChatAction): Pair<ChatState, List<ChatEffect>> {
        return when (action) {

            // ── Lifecycle ────────────────────────────────────────────────
            is ChatAction.InitChannel -> {
                // isLoading is switched on and error reset here, and ChannelLoaded, MessagesLoaded
                // or LoadFailed switches isLoading off again. The role string is parsed once, so
                // later code reads the typed currentUserRole.
                val newState = state.copy(
                    channelId = action.channelId,
                    isLoading = true,
                    error = null,
                    currentUserId = action.currentUserId,
                    currentUserRole = UserRole.fromString(action.currentUserRole)
                )
                // Five requests go out together: channel metadata, the first message page (centred
                // on aroundMessageId when given), pinned messages, hashtags and marking the
                // channel active. Their results come back as separate actions, in any order.
                newState to listOf(
                    ChatEffect.CallApi.LoadChannel(action.channelId),
                    ChatEffect.CallApi.LoadMessages(action.channelId, aroundMessageId = action.aroundMessageId),
                    ChatEffect.CallApi.LoadPinnedMessages(action.channelId),
                    ChatEffect.CallApi.LoadChannelHashtags(action.channelId),
                    ChatEffect.CallApi.SetActiveChannel(action.channelId),
                )
            }

            is ChatAction.RefreshOnResume -> {
                // Without a channel nothing is refreshed. Otherwise the channel is marked active
                // again and the newest page is requested. Unless a LoadMore request has set
                // isRefreshing, MessagesLoaded then replaces the list rather than merging into it.
                val channelId = state.channelId ?: return state to emptyList()
                state to listOf(
                    ChatEffect.CallApi.SetActiveChannel(channelId),
                    ChatEffect.CallApi.LoadMessages(channelId),
                )
            }

            // Only the active-channel flag is cleared, through the API effect. The state itself is
            // returned unchanged.
            ChatAction.ChannelLeft -> {
                val channelId = state.channelId
                state to (if (channelId != null) listOf(ChatEffect.CallApi.ClearActiveChannel(channelId)) else emptyList())
            }

            // ── Paging ───────────────────────────────────────────────────
            is ChatAction.LoadMessages -> {
                // The request reuses activeHashtagFilter, so a reload stays within the current
                // hashtag. isRefreshing is left as it is, so unless a LoadMore is in flight the
                // page replaces the list instead of merging.
                val newState = state.copy(isLoading = true, error = null)
                newState to listOf(
                    ChatEffect.CallApi.LoadMessages(
                        channelId = action.channelId,
                        hashtag = state.activeHashtagFilter,
                        aroundMessageId = action.aroundMessageId,
                    )
                )
            }

            // This branch fetches the next older page using the stored cursor.
            ChatAction.LoadMore -> {
                val cursor = state.nextCursor
                val channelId = state.channelId
                // Four cases make this a no-op: no more pages, a page already in flight, no
                // cursor, or no channel. isRefreshing works as the in-flight lock. It is set here
                // and cleared by MessagesLoaded or LoadFailed, so repeated scroll triggers send at
                // most one page request at a time.
                if (!state.hasMore || state.isRefreshing || cursor == null || channelId == null) {
                    state to emptyList()
                } else {
                    val newState = state.copy(isRefreshing = true)
                    newState to listOf(
                        ChatEffect.CallApi.LoadMessages(
                            channelId = channelId,
                            cursor = cursor,
                            hashtag = state.activeHashtagFilter,
                        )
                    )
                }
            }

            is ChatAction.MessagesLoaded -> {
                // Keep optimistic (temp_) messages that are still in flight.
                val tempMessages = state.messages.filter { it.id.startsWith("temp_") }
                // With isRefreshing set, the page came from LoadMore and is merged. Existing
                // server messages absent from the page are kept, page entries win over old ones
                // with the same id, and temp messages are added back. Without it the page replaces
                // every server message, and only the temp ones survive.
                val merged = if (state.isRefreshing) {
                    val loadedIds = action.messages.map { it.id }.toSet()
                    val missingNonTemp = state.messages.filter { it.id !in loadedIds && !it.id.startsWith("temp_") }
                    missingNonTemp + action.messages + tempMessages
                } else {
                    action.messages + tempMessages
                }
                // Sorting by createdAt puts the merged parts into time order. For example, kept
                // messages at createdAt 5 and 9 and a page at 1 and 3 come out as 1, 3, 5, 9, and
                // temp messages fall in by their local creation time. sortedBy is stable, so equal
                // timestamps keep their merged order.
                val sorted = merged.sortedBy { it.createdAt }
                // nextCursor and hasMore are taken from the response as they are, so the next
                // LoadMore continues from this page. Both loading flags are cleared, whichever
                // request produced the page.
                val newState = state.copy(
                    messages = sorted,
                    nextCursor = action.nextCursor,
                    hasMore = action.hasMore,
                    isLoading = false,
                    isRefreshing = false,
                    error = null,
                )
                newState to emptyList()
            }

            // ── Channel ──────────────────────────────────────────────────
            is ChatAction.ChannelLoaded -> {
                // Ends isLoading even if the first message page is still pending. Unread count,
                // mute flag and online count are overwritten with the values carried by the
                // action.
                val newState = state.copy(
                    channelName = action.name,
                    channelType = action.type,
                    canSendText = action.canSendText,
                    isLoading = false,
                    channelUnreadCount = action.unreadCount,
                    isMuted = action.isMuted,
                    onlineCount = action.onlineCount,
                )
                newState to emptyList()
            }

            is ChatAction.HashtagsLoaded -> {
                val newState = state.copy(curatedHashtags = action.tags)
                newState to emptyList()
            }

            is ChatAction.LoadFailed -> {
                // Clearing both flags also releases the LoadMore lock, so paging can be tried
                // again. The error is kept in state and emitted once more as ShowError.
                val newState = state.copy(isLoading = false, isRefreshing = false, error = action.error)
                newState to listOf(ChatEffect.ShowError(action.error))
            }

            // ── Realtime inbound ─────────────────────────────────────────
            is ChatAction.MessageReceived -> {
                // The server copy replaces its optimistic counterpart or an earlier copy with the
                // same id, and otherwise is appended. Search then runs again so that a new message
                // containing the query is counted.
                val newState = mergeIncoming(state, action.message, action.optimisticId)
                    .let { recomputeSearch(it) }
                newState to emptyList()
            }

            is ChatAction.MessagesBatchReceived -> {
                // Each message is merged into the state left by the previous one, so a duplicate
                // within the batch replaces its earlier copy instead of being added twice. Search
                // is rerun once at the end rather than once per message.
                val merged = action.messages.fold(state) { s, msg ->
                    mergeIncoming(s, msg, null)
                }
                recomputeSearch(merged) to emptyList()
            }

            is ChatAction.MessageUpdated -> {
                // Only existing entries are replaced, so an update for an id found in neither list
                // adds nothing. The pinned list is patched with the same copy as the main list.
                val updatedMessages = state.messages.map {
                    if (it.id == action.message.id) action.message else it
                }
                val updatedPinned = state.pinnedMessages.map {
                    if (it.id == action.message.id) action.message else it
                }
                val newState = state.copy(
                    messages = updatedMessages,
                    pinnedMessages = updatedPinned,
                ).let { recomputeSearch(it) }
                newState to emptyList()
            }

            is ChatAction.MessageDeleted -> {
                // The server's delete is applied as a soft delete. The entry stays with isDeleted
                // set, so it keeps its place in the list, and an unknown id leaves the list as it
                // was.
                val updated = state.messages.map { msg ->
                    if (msg.id == action.messageId)
                        msg.copy(isDeleted = true)
                    else msg
                }
                state.copy(messages = updated) to emptyList()
            }

            is ChatAction.PinnedMessagesUpdated -> {
                // The pinned list is replaced wholesale with the one in the action.
                state.copy(pinnedMessages = action.pinned) to emptyList()
            }

            is ChatAction.StartTyping -> {
                // Typing start and stop only produce effects and keep no local flag. The list of
                // who is typing arrives separately through TypingUsersUpdated.
                state to listOf(ChatEffect.CallApi.StartTyping(action.channelId))
            }

            is ChatAction.StopTyping -> {
                state to listOf(ChatEffect.CallApi.StopTyping(action.channelId))
            }

            is ChatAction.TypingUsersUpdated -> {
                state.copy(typingUsers = action.typingUsers) to emptyList()
            }

            is ChatAction.PresenceUpdated -> {
                state.copy(onlineCount = action.onlineCount) to emptyList()
            }

            is ChatAction.ConnectionStateChanged -> {
                // Effects are built only when the connection comes up with a channel open. A
                // disconnect yields an empty list.
                val effects = buildList {
                    if (action.isConnected) {
                        val channelId = state.channelId
                        if (channelId != null) {
                            // Picks the highest server id numerically, so "100" beats "99". Temp
                            // ids and ids that don't parse as Long are ignored. With none left, a
                            // full load replaces the sync, unless a first load (such as the page
                            // around a deep-link anchor) is still in flight.
                            val lastId = state.messages
                                .filter { !it.id.startsWith("temp_") }
                                .mapNotNull { it.id.toLongOrNull() }
                                .maxOrNull()
                                ?.toString()
                            if (lastId != null) {
                                add(ChatEffect.CallApi.SyncMessages(channelId = channelId, afterId = lastId))
                            } else if (!state.isLoading) {
                                add(ChatEffect.CallApi.LoadMessages(channelId = channelId))
                            }
                        }
                    }
                }
                // isConnected is stored in both directions, whether or not an effect was produced.
                state.copy(isConnected = action.isConnected) to effects
            }

            // ── Send ─────────────────────────────────────────────────────
            is ChatAction.SendTextMessage -> {
                // Without a channel the send is refused with an error effect, and nothing is added
                // or queued.
                val channelId = state.channelId ?: return state to listOf(ChatEffect.ShowError("Канал не выбран"))
                // The temp id comes from the current millisecond. The one nonce made on the next
                // line is put on both the optimistic message and the job, and retries and discards
                // later reuse it.
                val tempId = "temp_${Clock.System.now().toEpochMilliseconds()}"
                val nonce = UuidV7Generator().next()
                // The optimistic copy is PENDING and isMine. senderId falls back to the literal
                // "me" when currentUserId is not set.
                val tempMessage = Message(
                    id = tempId,
                    channelId = channelId,
                    senderId = state.currentUserId ?: "me",
                    senderName = "Вы",
                    content = action.text,
                    type = MessageType.TEXT,
                    status = MessageStatus.PENDING,
                    createdAt = Clock.System.now(),
                    isMine = true,
                    clientNonce = nonce,
                )
                // optimisticMessageId links the queued send to the temp entry added below, which
                // is the id that SendAcked and SendFailed later look up.
                val job = MessageSendJob(
                    channelId = channelId,
                    content = action.text,
                    replyToId = action.replyToId,
                    optimisticMessageId = tempId,
                    clientNonce = nonce,
                )
                // The message is appended at the end without sorting. The composer is emptied and
                // the reply target dropped at the same time, so a later failure does not restore
                // them.
                val newState = state.copy(
                    messages = state.messages + tempMessage,
                    composerText = "",
                    replyingTo = null,
                )
                // The optimistic message is emitted as an effect as well as added to state, and it
                // precedes the job in the list.
                newState to listOf(
                    ChatEffect.InsertOptimisticMessage(tempMessage),
                    ChatEffect.EnqueueJob(job),
                )
            }

            is ChatAction.MediaUploadReady -> {
                val channelId = state.channelId ?: return state to listOf(ChatEffect.ShowError("Канал не выбран"))
                val tempId = "temp_${Clock.System.now().toEpochMilliseconds()}"
                val nonce = UuidV7Generator().next()
                // A missing video format defaults to RECTANGLE, and the same value goes to both
                // the message and the job. Captions are trimmed, and blank ones become null: "  hi
                // " becomes "hi", and "   " becomes null.
                val videoFormat = action.videoFormat ?: VideoFormat.RECTANGLE
                val clientCaption = action.caption?.trim()?.takeIf { it.isNotEmpty() }
                // mediaUrl holds the local file path until the server copy replaces this message.
                // RetryMessage relies on that non-http path to know the upload still has to
                // happen.
                val tempMessage = Message(
                    id = tempId,
                    channelId = channelId,
                    senderId = state.currentUserId ?: "me",
                    senderName = "Вы",
                    content = clientCaption,
                    type = action.mediaType,
                    mediaUrl = action.localFilePath,
                    status = MessageStatus.PENDING,
                    createdAt = Clock.System.now(),
                    isMine = true,
                    videoFormat = videoFormat,
                    clientNonce = nonce,
                )
                // mediaType and videoFormat are sent as lowercase enum names, so VIDEO becomes
                // "video" and RECTANGLE becomes "rectangle".
                val job = MediaUploadJob(
                    channelId = channelId,
                    localFilePath = action.localFilePath,
                    mimeType = action.mimeType,
                    mediaType = action.mediaType.name.lowercase(),
                    caption = clientCaption,
                    durationMs = action.durationMs,
                    videoFormat = videoFormat.name.lowercase(),
                    replyToId = action.replyToId,
                    optimisticMessageId = tempId,
                    width = action.width,
                    height = action.height,
                    sizeBytes = action.fileSize,
                    fileName = action.fileName,
                    waveform = action.waveform,
                    clientNonce = nonce,
                )
                // Sending consumes the staged attachment, so all six pendingAttachment fields are
                // cleared. composerText is left untouched here.
                val newState = state.copy(
                    messages = state.messages + tempMessage,
                    replyingTo = null,
                    pendingAttachmentPath = null,
                    pendingAttachmentMimeType = null,
                    pendingAttachmentType = null,
                    pendingAttachmentDisplayName = null,
                    pendingAttachmentVideoFormat = null,
                    pendingAttachmentDurationMs = null,
                )
                newState to listOf(
                    ChatEffect.InsertOptimisticMessage(tempMessage),
                    ChatEffect.EnqueueJob(job),
                )
            }

            is ChatAction.RetryMessage -> {
                val msg = action.message
                val mediaUrl = msg.mediaUrl
                // A non-text message whose mediaUrl is still a local path, meaning it does not
                // start with "http", is uploaded again. Every other message, including media whose
                // URL starts with "http", is resent as a MessageSendJob with its content, or ""
                // when content is null.
                if (msg.type !== MessageType.TEXT && mediaUrl != null && !mediaUrl.startsWith("http")) {
                    // Dimensions, size, duration, file name and waveform come from mediaMetadata
                    // and are null when it is absent. The mime type is derived from the message
                    // type by resolveMimeFromType.
                    val job = MediaUploadJob(
                        channelId = msg.channelId,
                        localFilePath = mediaUrl,
                        mimeType = resolveMimeFromType(msg.type),
                        mediaType = msg.type.name.lowercase(),
                        caption = msg.content,
                        durationMs = msg.mediaMetadata?.durationMs,
                        videoFormat = msg.videoFormat.name.lowercase(),
                        replyToId = msg.replyTo?.messageId,
                        optimisticMessageId = msg.id,
                        width = msg.mediaMetadata?.width,
                        height = msg.mediaMetadata?.height,
                        sizeBytes = msg.mediaMetadata?.fileSize,
                        fileName = msg.mediaMetadata?.fileName,
                        waveform = msg.mediaMetadata?.waveform,
                        clientNonce = msg.clientNonce ?: msg.id,
                    )
                    // optimisticMessageId is the existing message id, so the retry targets the
                    // same list entry, and clientNonce falls back to that id when the message has
                    // none. State is returned unchanged, so the FAILED status stays until an ack
                    // or a new failure replaces it.
                    state to listOf(ChatEffect.EnqueueJob(job))
                } else {
                    val job = MessageSendJob(
                        channelId = msg.channelId,
                        content = msg.content ?: "",
                        replyToId = msg.replyTo?.messageId,
                        optimisticMessageId = msg.id,
                        clientNonce = msg.clientNonce ?: msg.id,
                    )
                    state to listOf(ChatEffect.EnqueueJob(job))
                }
            }

            is ChatAction.SetReplyingTo -> {
                // The reply target is cleared by ClearReply or by either send branch.
                state.copy(replyingTo = action.message) to emptyList()
            }

            ChatAction.ClearReply -> {
                state.copy(replyingTo = null) to emptyList()
            }

            is ChatAction.ComposerTextChanged -> {
                state.copy(composerText = action.text) to emptyList()
            }

            is ChatAction.MentionSelected -> {
                // Choosing a mention only closes the suggestion list. The composer text is not
                // changed in this branch.
                state.copy(mentionSuggestions = emptyList(), showMentionSuggestions = false) to emptyList()
            }

            ChatAction.DismissMentionSuggestions -> {
                state.copy(mentionSuggestions = emptyList(), showMentionSuggestions = false) to emptyList()
            }

            is ChatAction.AttachMedia -> {
                // Attaching only stages the file in six pending fields. Nothing is queued until
                // MediaUploadReady, which clears them again.
                state.copy(
                    pendingAttachmentPath = action.localFilePath,
                    pendingAttachmentMimeType = action.mimeType,
                    pendingAttachmentType = action.mediaType,
                    pendingAttachmentDisplayName = action.displayName,
                    pendingAttachmentVideoFormat = action.videoFormat,
                    pendingAttachmentDurationMs = action.durationMs,
                ) to emptyList()
            }

            ChatAction.ClearAttachment -> {
                // Clears the same six fields that MediaUploadReady clears, so both paths leave no
                // staged attachment behind.
                state.copy(
                    pendingAttachmentPath = null,
                    pendingAttachmentMimeType = null,
                    pendingAttachmentType = null,
                    pendingAttachmentDisplayName = null,
                    pendingAttachmentVideoFormat = null,
                    pendingAttachmentDurationMs = null,
                ) to emptyList()
            }

            is ChatAction.BeginEdit -> {
                // ConfirmEdit later reads the id of this message.
                state.copy(editingMessage = action.message) to emptyList()
            }

            ChatAction.CancelEdit -> {
                state.copy(editingMessage = null) to emptyList()
            }

            is ChatAction.ConfirmEdit -> {
                // Both an active edit and a channel are required, otherwise the confirm is
                // ignored. The local message text is not changed here, only editingMessage is
                // cleared, so the list shows the new content only after a MessageUpdated arrives.
                val editing = state.editingMessage ?: return state to emptyList()
                val channelId = state.channelId ?: return state to emptyList()
                val newState = state.copy(editingMessage = null)
                newState to listOf(ChatEffect.CallApi.EditMessage(channelId, editing.id, action.newContent))
            }

            is ChatAction.DeleteMessage -> {
                val channelId = state.channelId ?: return state to emptyList()
                // Temp messages were never stored server-side, so they are dropped with no API
                // call, together with their stored copy and queued send. Others are soft-deleted
                // and the delete is sent.
                val isTempMessage = action.messageId.startsWith("temp_")
                if (isTempMessage) {
                    val filtered = state.messages.filter { it.id != action.messageId }
                    // The nonce is read from the unfiltered list before the entry is dropped. It
                    // is null when the id is unknown or the message has no nonce.
                    val clientNonce = state.messages.find { it.id == action.messageId }?.clientNonce
                    state.copy(messages = filtered) to listOf(ChatEffect.DiscardPendingMessage(action.messageId, clientNonce))
                } else {
                    // The isDeleted flag is set locally before the server call, which is the same
                    // change MessageDeleted makes when the server reports a delete.
                    val updated = state.messages.map { msg ->
                        if (msg.id == action.messageId)
                            msg.copy(isDeleted = true)
                        else msg
                    }
                    val newState = state.copy(messages = updated)
                    newState to listOf(ChatEffect.CallApi.DeleteMessage(channelId, action.messageId))
                }
            }

            is ChatAction.PinMessage -> {
                // Pin and unpin change no local state. The pinned list is only replaced through
                // PinnedMessagesUpdated.
                val channelId = state.channelId ?: return state to emptyList()
                state to listOf(ChatEffect.CallApi.PinMessage(channelId, action.messageId))
            }

            is ChatAction.UnpinMessage -> {
                val channelId = state.channelId ?: return state to emptyList()
                state to listOf(ChatEffect.CallApi.UnpinMessage(channelId, action.messageId))
            }

            is ChatAction.AddReaction -> {
                val channelId = state.channelId ?: return state to emptyList()
                // The reaction is applied locally before the job runs. An existing emoji entry
                // gets count + 1 and isReacted true, so 2 becomes 3, while a new emoji is appended
                // with count 1. isReacted is not checked beforehand, so two adds raise the count
                // by two.
                val updatedMessages = state.messages.map { msg ->
                    if (msg.id != action.messageId) return@map msg
                    val existing = msg.reactions.find { it.emoji == action.emoji }
                    val newReactions = if (existing != null) {
                        msg.reactions.map { r ->
                            if (r.emoji == action.emoji) r.copy(count = r.count + 1, isReacted = true)
                            else r
                        }
                    } else {
                        msg.reactions + MessageReaction(emoji = action.emoji, count = 1, isReacted = true)
                    }
                    msg.copy(reactions = newReactions)
                }
                // add = true marks this as an addition, and RemoveReaction queues the same job
                // type with add = false.
                val job = ReactionJob(
                    messageId = action.messageId,
                    channelId = channelId,
                    emoji = action.emoji,
                    add = true,
                )
                state.copy(messages = updatedMessages) to listOf(ChatEffect.EnqueueJob(job))
            }

            is ChatAction.RemoveReaction -> {
                val channelId = state.channelId ?: return state to emptyList()
                val updatedMessages = state.messages.map { msg ->
                    if (msg.id != action.messageId) return@map msg
                    // Other emojis pass through unchanged, and an emoji that is not present leaves
                    // the reactions list as it was.
                    val newReactions = msg.reactions.mapNotNull { r ->
                        if (r.emoji == action.emoji) {
                            val newCount = r.count - 1
                            // A count reaching zero removes the reaction, e.g. count 1 -> entry
                            // gone. Otherwise isReacted is cleared.
                            if (newCount <= 0) null else r.copy(count = newCount, isReacted = false)
                        } else r
                    }
                    msg.copy(reactions = newReactions)
                }
                // The removal job is queued even when the message or emoji was not found locally.
                val job = ReactionJob(
                    messageId = action.messageId,
                    channelId = channelId,
                    emoji = action.emoji,
                    add = false,
                )
                state.copy(messages = updatedMessages) to listOf(ChatEffect.EnqueueJob(job))
            }

            is ChatAction.StartForwarding -> {
                // The message to forward is held in state while the target channels are fetched.
                // They arrive through ForwardChannelsLoaded.
                val channelId = state.channelId ?: return state to emptyList()
                state.copy(forwardingMessage = action.message) to listOf(
                    ChatEffect.CallApi.LoadForwardChannels(channelId)
                )
            }

            is ChatAction.ForwardChannelsLoaded -> {
                state.copy(forwardChannels = action.channels) to emptyList()
            }

            is ChatAction.ConfirmForward -> {
                val channelId = state.channelId ?: return state to emptyList()
                // Needs both a channel and a message chosen by StartForwarding. The source
                // channel, target channel and message id go to the API, and the forwarding state
                // is cleared before any result is known.
                val msg = state.forwardingMessage ?: return state to emptyList()
                val newState = state.copy(forwardingMessage = null, forwardChannels = emptyList())
                newState to listOf(ChatEffect.CallApi.ForwardMessage(channelId, action.targetChannelId, msg.id))
            }

            ChatAction.CancelForwarding -> {
                state.copy(forwardingMessage = null, forwardChannels = emptyList()) to emptyList()
            }

            is ChatAction.SetSearchActive -> {
                // Closing resets query, matches and index, so the next search starts empty.
                // Opening only sets the flag and keeps whatever results are already there.
                val newState = if (!action.active) {
                    state.copy(
                        isSearchActive = false,
                        searchQuery = "",
                        matchedMessageIds = emptyList(),
                        currentMatchIndex = -1,
                        totalMatchCount = 0,
                    )
                } else {
                    state.copy(isSearchActive = true)
                }
                newState to emptyList()
            }

            is ChatAction.UpdateSearchQuery -> {
                // A blank query such as "   " clears the matches without scanning. Any other query
                // rescans every message and puts the index on the first match, or -1 when nothing
                // matches.
                val newState = state.copy(searchQuery = action.query)
                    .let { if (action.query.isBlank()) it.copy(matchedMessageIds = emptyList(), currentMatchIndex = -1, totalMatchCount = 0) else computeSearchMatches(it, action.query) }
                newState to emptyList()
            }

            ChatAction.SearchNext -> {
                val ids = state.matchedMessageIds
                if (ids.isEmpty()) return state to emptyList()
                // Wraps forward: with 3 matches, index 2 goes to 0, and the starting -1 also goes
                // to 0. ScrollTo carries the id of the newly selected message.
                val next = (state.currentMatchIndex + 1) % ids.size
                val newState = state.copy(currentMatchIndex = next)
                newState to listOf(ChatEffect.ScrollTo(ids[next]))
            }

            ChatAction.SearchPrevious -> {
                val ids = state.matchedMessageIds
                if (ids.isEmpty()) return state to emptyList()
                // Wraps backward: index 0, or -1 when nothing is selected, goes to the last match.
                // With 3 matches that is 2.
                val prev = if (state.currentMatchIndex <= 0) ids.size - 1 else state.currentMatchIndex - 1
                val newState = state.copy(currentMatchIndex = prev)
                newState to listOf(ChatEffect.ScrollTo(ids[prev]))
            }

            is ChatAction.FilterByHashtag -> {
                val channelId = state.channelId ?: return state to emptyList()
                // The tag is kept in activeHashtagFilter, so later LoadMessages and LoadMore
                // requests pass it too. isRefreshing is not set, so the filtered page replaces the
                // list.
                val newState = state.copy(activeHashtagFilter = action.tag, isLoading = true)
                newState to listOf(ChatEffect.CallApi.LoadMessages(channelId, hashtag = action.tag))
            }

            is ChatAction.MarkRead -> {
                val channelId = state.channelId ?: return state to emptyList()
                // A temp id has no server record, so no read marker is sent and the unread count
                // stays as it was.
                if (action.lastMessageId.startsWith("temp_")) {
                    return state to emptyList()
                }
                val job = ReadMarkerJob(
                    channelId = channelId,
                    lastMessageId = action.lastMessageId,
                )
                // The unread count is zeroed locally at once. The marker is queued as a job, and
                // the read is also announced through EmitChannelRead.
                state.copy(channelUnreadCount = 0) to listOf(ChatEffect.EnqueueJob(job), ChatEffect.EmitChannelRead(channelId))
            }

            is ChatAction.OpenReadByList -> {
                // The readers list and error are reset before the request, so a previous message's
                // readers are not shown while this one loads.
                val channelId = state.channelId ?: return state to emptyList()
                state.copy(
                    readByMessageId = action.messageId,
                    readByList = emptyList(),
                    readByLoading = true,
                    readByError = null,
                ) to listOf(ChatEffect.CallApi.GetMessageReaders(channelId, action.messageId))
            }

            is ChatAction.ReadByListLoaded -> {
                state.copy(
                    readByList = action.readers,
                    readByLoading = false,
                ) to emptyList()
            }

            is ChatAction.ReadByListFailed -> {
                state.copy(
                    readByLoading = false,
                    readByError = action.error,
                ) to emptyList()
            }

            // Returns all four read-by fields to their closed values.
            ChatAction.CloseReadByList -> {
                state.copy(
                    readByMessageId = null,
                    readByList = emptyList(),
                    readByLoading = false,
                    readByError = null,
                ) to emptyList()
            }

            ChatAction.ToggleMute -> {
                val channelId = state.channelId ?: return state to emptyList()
                // isMuteSaving blocks a second toggle until MuteStateUpdated arrives. isMuted
                // flips immediately, but the effect is given !nextMuted, which is the value from
                // before the toggle: muted true gives nextMuted false and passes true.
                if (state.isMuteSaving) return state to emptyList()
                val nextMuted = !state.isMuted
                state.copy(
                    isMuted = nextMuted,
                    isMuteSaving = true,
                ) to listOf(ChatEffect.CallApi.ToggleMute(channelId, !nextMuted))
            }

            is ChatAction.MuteStateUpdated -> {
                // The value reported back overrides the optimistic one and unlocks toggling.
                state.copy(
                    isMuted = action.isMuted,
                    isMuteSaving = false,
                ) to emptyList()
            }

            is ChatAction.AtBottomChanged -> {
                state.copy(isAtBottom = action.isAtBottom) to emptyList()
            }

            ChatAction.DismissError -> {
                state.copy(error = null) to emptyList()
            }

            is ChatAction.SendAcked -> {
                // The acked server copy replaces the temp entry in place, keeping its position. If
                // the temp id is no longer in the list, for example because MessageReceived
                // already swapped it, the list stays the same.
                val updated = state.messages.map { msg ->
                    if (msg.id == action.tempId) action.confirmedMessage else msg
                }
                state.copy(messages = updated) to emptyList()
            }

            is ChatAction.SendFailed -> {
                // The entry stays visible with status FAILED so RetryMessage can queue it again.
                // The error is stored in state, and MarkMessageFailed passes the temp id to the
                // effect handler.
                val updated = state.messages.map { msg ->
                    if (msg.id == action.tempId) msg.copy(status = MessageStatus.FAILED) else msg
                }
                val newState = state.copy(messages = updated, error = action.error)
                newState to listOf(ChatEffect.MarkMessageFailed(action.tempId))
            }
        }
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    /**
     * Insert a message into the list.
     * If optimisticId is given and present, replaces that item.
     * Otherwise, if a message with the same id is already in the list, replaces it in-place.
     * Otherwise appends it.
     */
    internal fun mergeIncoming(state: ChatState, incoming: Message, optimisticId: String?): ChatState {
        // Works on a mutable copy, so the input state's list is never changed, and each return
        // hands back a fresh list.
        val messages = state.messages.toMutableList()

        if (optimisticId != null) {
            // If the optimistic id is not found, for instance because an ack already replaced it,
            // the code falls through to the id check below rather than appending straight away.
            val idx = messages.indexOfFirst { it.id == optimisticId }
            if (idx >= 0) {
                messages[idx] = incoming
                return state.copy(messages = messages)
            }
        }

        // Matching on the incoming id means a message delivered more than once is kept once, as
        // its latest copy.
        val existingIdx = messages.indexOfFirst { it.id == incoming.id }
        if (existingIdx >= 0) {
            messages[existingIdx] = incoming
            return state.copy(messages = messages)
        }

        // New messages are added at the end without sorting by createdAt, unlike the sorted result
        // of MessagesLoaded.
        messages.add(incoming)
        return state.copy(messages = messages)
    }

    /**
     * Runs after inbound changes. With no active query the state is returned as is. Each rebuild
     * through computeSearchMatches puts currentMatchIndex back on the first match.
     */
    private fun recomputeSearch(state: ChatState): ChatState {
        if (state.searchQuery.isBlank()) return state
        return computeSearchMatches(state, state.searchQuery)
    }

    /**
     * Matching is case-insensitive because query and content are both lowercased. Messages with
     * null or empty content are skipped.
     */
    private fun computeSearchMatches(state: ChatState, query: String): ChatState {
        val lower = query.lowercase()
        val matchedIds = mutableListOf<String>()
        var totalOccurrences = 0
        state.messages.forEach { msg ->
            val content = msg.content?.lowercase() ?: return@forEach
            if (content.isEmpty()) return@forEach
            // Splitting yields one piece more than the number of non-overlapping occurrences.
            // "abab" split on "ab" gives three pieces, so the count is 2, and "aaa" split on "aa"
            // gives two pieces, so the count is 1.
            val count = content.split(lower).size - 1
            if (count > 0) {
                matchedIds.add(msg.id)
                totalOccurrences += count
            }
        }
        // matchedMessageIds follows list order and holds each matching message once, while
        // totalMatchCount sums the occurrences. Two messages with three hits in total give 2 ids
        // and a count of 3.
        return state.copy(
            matchedMessageIds = matchedIds,
            currentMatchIndex = if (matchedIds.isEmpty()) -1 else 0,
            totalMatchCount = totalOccurrences,
        )
    }

    /**
     * Used only by RetryMessage. The three media types map to fixed mime types, and every other
     * type falls back to the generic binary type.
     */
    private fun resolveMimeFromType(type: MessageType): String = when (type) {
        MessageType.IMAGE -> "image/jpeg"
        MessageType.VIDEO -> "video/mp4"
        MessageType.VOICE -> "audio/ogg"
        else -> "application/octet-stream"
    }
}
