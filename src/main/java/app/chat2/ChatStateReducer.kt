/*
 * Turns each chat screen action into a new immutable ChatState plus a list of ChatEffect values
 * that the caller runs for network, storage and job work. Effect results come back later as
 * further actions such as MessagesLoadedAction, ChannelLoaded or MuteStateChanged, which reduce
 * folds into state. Messages the user sends are added at once with an id beginning "temp_" and
 * PENDING status, and several branches treat that prefix as "not yet confirmed". upsertMessage
 * merges realtime messages into the list, search rebuilds the match list, and mimeTypeOf supplies
 * a MIME type when a failed media send is retried.
 */
package app.chat2

import app.jobs.MediaUploadJob
import app.jobs.MessageSendJob
import app.jobs.ReactionJob
import app.jobs.ReadMarkerJob
import app.util.NonceGenerator
import com.midedor.shared.domain.model.Message
import com.midedor.shared.domain.model.MessageReaction
import com.midedor.shared.domain.model.MessageStatus
import com.midedor.shared.domain.model.MessageType
import com.midedor.shared.domain.model.UserRole
import com.midedor.shared.domain.model.VideoFormat
import kotlin.Pair
import kotlinx.datetime.Clock

/** Pure reducers for the chat screen state. */
object ChatStateReducer {

    /**
     * Each branch returns the next state and the effects to run, without changing the input state.
     * Most branches are deterministic, but SendMessage and SendMedia read the system clock and
     * generate a nonce, so repeated calls with the same input give different ids. Branches that
     * need a channel return the state unchanged, with no effects, when channelId is null.
     */
    @Suppress("ComplexMethod", "LongMethod")
    fun reduce(
        state: ChatState,
        action: ChatAction,
    ): Pair<ChatState, List<ChatEffect>> {
        // Shared empty list returned by every branch that only changes state.
        val noEffects = emptyList<ChatEffect>()
        return when (action) {

            // ── Init ───────────────────────────────────────────────────────
            is InitChannel -> {
                // Converts the raw role string once here so later code can use the typed role.
                val role = UserRole.fromString(action.currentUserRole)
                // Sets isLoading before any data arrives. ChannelLoaded, MessagesLoadedAction or
                // LoadFailed clear it later. The five effects load the channel, its first message
                // page, pinned messages and hashtags, and mark the channel as active.
                state.copy(
                    channelId = action.channelId,
                    isLoading = true,
                    error = null,
                    currentUserId = action.currentUserId,
                    currentUserRole = role,
                ) to
                    listOf(
                        LoadChannel(action.channelId),
                        LoadMessages(action.channelId),
                        LoadPinnedMessages(action.channelId),
                        LoadChannelHashtags(action.channelId),
                        SetActiveChannel(action.channelId),
                    )
            }

            is RefreshOnResume -> {
                // Resuming before InitChannel has set a channel does nothing.
                state.channelId ?: return state to noEffects
                // Re-marks the channel as active and reloads the latest page, so messages that
                // arrived while the screen was paused are shown.
                state to
                    listOf(
                        SetActiveChannel(state.channelId),
                        LoadMessages(state.channelId),
                    )
            }

            // Runs when the screen is disposed. It releases the active-channel mark set by
            // InitChannel and RefreshOnResume, and only when a channel was set.
            ChatDispose -> {
                val channelId = state.channelId
                state to if (channelId != null) listOf(ClearActiveChannel(channelId)) else noEffects
            }

            // ── Messages loaded ────────────────────────────────────────────
            is LoadMessages2 -> {
                // Starts a full reload, clearing any earlier error so the screen shows loading
                // rather than a stale failure.
                val nextState =
                    state.copy(
                        isLoading = true,
                        error = null,
                    )
                // Keeps any active hashtag filter, so the reload stays filtered. aroundMessageId
                // passes through for loading a page around a given message.
                nextState to
                    listOf(
                        LoadMessages(
                            channelId = action.channelId,
                            hashtagFilter = state.activeHashtagFilter,
                            aroundMessageId = action.aroundMessageId,
                        ),
                    )
            }

            // ── Pagination ─────────────────────────────────────────────────
            LoadMoreMessages -> {
                // Requests an older page only when the server reported more pages (hasMore), no
                // page request is in flight, and both a cursor and a channel are known. Otherwise
                // the action is ignored.
                val channelId = state.channelId
                // Checking isLoadingMore first means that repeated scroll triggers during a page
                // load send only one request.
                if (state.hasMore && !state.isLoadingMore) {
                    val cursor = state.nextCursor
                    if (cursor != null && channelId != null) {
                        // Setting isLoadingMore tells MessagesLoadedAction to merge the result
                        // with the current list instead of replacing it.
                        return state.copy(isLoadingMore = true) to
                            listOf(
                                LoadMessages(
                                    channelId = channelId,
                                    before = cursor,
                                    hashtagFilter = state.activeHashtagFilter,
                                ),
                            )
                    }
                }
                // Reached when a guard fails, so no request is sent and the state is unchanged.
                state to noEffects
            }

            is MessagesLoadedAction -> {
                // A paged load (isLoadingMore) keeps confirmed messages the page does not contain.
                // A normal load replaces the confirmed messages. Both keep local "temp_" messages,
                // so unsent messages survive a reload.
                val merged =
                    if (state.isLoadingMore) {
                        // Confirmed messages are split from pending ones, so only confirmed ones
                        // are de-duplicated against the incoming page.
                        val existingReal =
                            state.messages.filter {
                                !it.id.startsWith(
                                    "temp_",
                                )
                            }
                        val tempMsgs = state.messages.filter { it.id.startsWith("temp_") }
                        // Example: existing [1, 2, temp_x] and incoming [2, 3] give [1] + [2, 3] +
                        // [temp_x]. The incoming copy of 2 wins because it is newer server data.
                        val incomingIds = action.messages.map { it.id }.toSet()
                        val uniqueExisting = existingReal.filter { it.id !in incomingIds }
                        uniqueExisting + action.messages + tempMsgs
                    } else {
                        // A plain reload drops every confirmed message not in the incoming page.
                        val tempMsgs = state.messages.filter { it.id.startsWith("temp_") }
                        action.messages + tempMsgs
                    }

                // The merged list is re-sorted by createdAt, so older pages and pending messages
                // end up in time order whatever order the merge produced. The cursor and hasMore
                // always come from the latest response.
                state.copy(
                    isLoading = false,
                    isLoadingMore = false,
                    error = null,
                    messages = merged.sortedBy { it.createdAt },
                    nextCursor = action.nextCursor,
                    hasMore = action.hasMore,
                ) to noEffects
            }

            // ── Channel ────────────────────────────────────────────────────
            is ChannelLoaded ->
                state.copy(
                    channelDetail = action.channel,
                    channelConfig = action.config,
                    isMember = action.isMember,
                    isLoading = false,
                    unreadCount = action.unreadCount,
                    isMuted = state.isMuted,
                ) to noEffects

            is MembersLoaded -> state.copy(members = action.members) to noEffects

            is LoadFailed -> {
                // Clears both loading flags so a failed page does not leave LoadMoreMessages
                // blocked. The error is both stored in state and emitted as a ShowError effect.
                state.copy(
                    isLoading = false,
                    isLoadingMore = false,
                    error = action.message,
                ) to listOf(ShowError(action.message))
            }

            // ── Realtime events ────────────────────────────────────────────
            is MessageReceived -> {
                // A realtime message may carry replaceId, naming the local message it confirms.
                // upsertMessage swaps that entry in place instead of adding a second copy.
                val updated =
                    upsertMessage(
                        state,
                        action.message,
                        action.replaceId,
                    )
                // While a search query is active, matches are recomputed so the new message can
                // appear in the results. Note that search resets currentMatchIndex to the first
                // match.
                val query = updated.searchQuery
                (if (!query.isBlank()) search(updated, query) else updated) to noEffects
            }

            is MessagesReceived -> {
                // Folds the batch through upsertMessage one message at a time, so duplicates
                // inside the batch collapse onto one entry.
                var updated = state
                for (message in action.messages) {
                    updated = upsertMessage(updated, message, null)
                }
                // Search is rerun once after the whole batch rather than per message.
                val query = updated.searchQuery
                (if (!query.isBlank()) search(updated, query) else updated) to noEffects
            }

            is MessageUpdated -> {
                // Replaces the message by id in both the main list and the pinned list, so an edit
                // also shows in the pinned view. Ids not present in a list leave it unchanged.
                val messages =
                    state.messages.map {
                        if (it.id == action.message.id) action.message else it
                    }
                val pinned =
                    state.pinnedMessages.map {
                        if (it.id == action.message.id) action.message else it
                    }
                val updated = state.copy(messages = messages, pinnedMessages = pinned)
                // Rerun because an edit may add or remove matches.
                val query = updated.searchQuery
                (if (!query.isBlank()) search(updated, query) else updated) to noEffects
            }

            is MessageDeleted -> {
                // Soft delete: the message stays in the list with isDeleted set, so it keeps its
                // place.
                val updated =
                    state.messages.map {
                        if (it.id == action.messageId) it.copy(isDeleted = true) else it
                    }
                state.copy(messages = updated) to noEffects
            }

            is PinnedMessagesLoaded -> state.copy(pinnedMessages = action.messages) to noEffects

            is OpenProfile -> state to listOf(LoadUserProfile(action.userId))

            is OpenDirectChat -> state to listOf(CreateDirectChat(action.userId))

            is HighlightMessage -> state.copy(highlightedMessageId = action.messageId) to noEffects

            is ScrollPositionChanged -> state.copy(scrollPosition = action.position) to noEffects

            is ConnectionChanged -> {
                // Effects are collected only for a reconnect. A disconnect just records the flag.
                val effects = ArrayList<ChatEffect>()
                if (action.isConnected) {
                    val channelId = state.channelId
                    // Without a channel there is nothing to resync.
                    if (channelId != null) {
                        // Resume from the newest confirmed message if its id is numeric.
                        val lastId =
                            state.messages
                                .filter { !it.id.startsWith("temp_") }
                                .mapNotNull { it.id.toLongOrNull() }
                                .maxOrNull()
                                ?.toString()
                        // Example: ids "9", "10" and "temp_5" give lastId "10", because the
                        // comparison is numeric rather than by string. If no confirmed id parses
                        // as a number, the whole latest page is reloaded instead.
                        if (lastId != null) {
                            effects.add(LoadNewerMessages(channelId, lastId))
                        } else {
                            effects.add(LoadMessages(channelId))
                        }
                    }
                }
                // isConnected is stored in both directions, whether or not effects were produced.
                state.copy(isConnected = action.isConnected) to effects
            }

            // ═══════════════════════════════════════════════════════════════
            // MESSAGE SEND EFFECTS
            // ═══════════════════════════════════════════════════════════════

            is SendMessage -> {
                // Sending with no channel only shows an error. No message is created and the input
                // is not cleared.
                val channelId =
                    state.channelId ?: return state to listOf(ShowError("Канал не выбран"))
                // The "temp_" prefix marks the message as unconfirmed, so pagination, delete, read
                // markers and reconnect logic treat it specially.
                val tempId = "temp_${Clock.System.now().toEpochMilliseconds()}"
                // The same nonce is stored on the local message and passed to the send job, tying
                // the two together.
                val nonce = NonceGenerator().generate()
                // Built locally so the message appears at once as PENDING and own. When no user id
                // is known, the sender falls back to "me".
                val message =
                    Message(
                        id = tempId,
                        channelId = channelId,
                        senderId = state.currentUserId ?: "me",
                        senderName = "Вы",
                        content = action.text,
                        type = MessageType.TEXT,
                        status = MessageStatus.PENDING,
                        createdAt = Clock.System.now(),
                        isOwn = true,
                        clientNonce = nonce,
                    )
                // The job carries tempId, so the confirmed message can later replace the local one
                // through MessageReceived's replaceId.
                val job = MessageSendJob(channelId, action.text, action.replyToId, tempId, nonce)
                // Clears the input and the reply target. The effects save the pending message and
                // enqueue the send, listed in that order.
                state.copy(
                    messages = state.messages + message,
                    inputText = "",
                    replyTo = null,
                ) to listOf(SavePendingMessage(message), EnqueueJob(job))
            }

            is SendMedia -> {
                val channelId =
                    state.channelId ?: return state to listOf(ShowError("Канал не выбран"))
                val tempId = "temp_${Clock.System.now().toEpochMilliseconds()}"
                val nonce = NonceGenerator().generate()
                // Media without a format defaults to RECTANGLE. The same value goes on both the
                // message and the job.
                val format = action.videoFormat ?: VideoFormat.RECTANGLE
                // A caption of only whitespace becomes null, so an empty caption is never sent.
                val caption = action.caption?.trim()?.takeIf { it.isNotEmpty() }
                // mediaUrl holds the local URI until the upload completes. RetryMessage relies on
                // that to tell an unfinished upload from a finished one.
                val message =
                    Message(
                        id = tempId,
                        channelId = channelId,
                        senderId = state.currentUserId ?: "me",
                        senderName = "Вы",
                        content = caption,
                        type = action.messageType,
                        mediaUrl = action.uri,
                        status = MessageStatus.PENDING,
                        createdAt = Clock.System.now(),
                        isOwn = true,
                        videoFormat = format,
                        clientNonce = nonce,
                    )
                // Message type and video format are sent as lower-case enum names, for example
                // VIDEO becomes "video".
                val job =
                    MediaUploadJob(
                        channelId,
                        action.uri,
                        action.mimeType,
                        action.messageType.name.lowercase(),
                        caption,
                        action.durationMs,
                        format.name.lowercase(),
                        action.replyToId,
                        tempId,
                        action.width,
                        action.height,
                        action.fileSize,
                        action.fileName,
                        nonce,
                    )
                // Besides adding the pending message, this clears the attachment preview fields
                // that ClearAttachment also resets.
                state.copy(
                    messages = state.messages + message,
                    replyTo = null,
                    pendingAttachmentUri = null,
                    pendingAttachmentType = null,
                    pendingAttachmentMimeType = null,
                    pendingAttachmentFileName = null,
                    pendingAttachmentFileSize = null,
                    pendingAttachmentDurationMs = null,
                ) to listOf(SavePendingMessage(message), EnqueueJob(job))
            }

            is RetryMessage -> {
                // Retry builds a new job from the stored message and reuses its id as the temp id,
                // so the confirmed result can replace that same entry. State is not changed here.
                val message = action.message
                val channelId = message.channelId
                val mediaUrl = message.mediaUrl
                // Media that was never uploaded still points at a local file.
                if (message.type != MessageType.TEXT && mediaUrl != null && !mediaUrl.startsWith("http")) {
                    // Media details come from the stored metadata, each null when the metadata is
                    // missing.
                    val metadata = message.mediaMetadata
                    val job =
                        MediaUploadJob(
                            channelId,
                            mediaUrl,
                            mimeTypeOf(message.type),
                            message.type.name.lowercase(),
                            message.content,
                            metadata?.durationMs,
                            message.videoFormat.name.lowercase(),
                            message.replyTo?.messageId,
                            message.id,
                            metadata?.width,
                            metadata?.height,
                            metadata?.fileSize,
                            metadata?.fileName,
                            message.clientNonce ?: message.id,
                        )
                    state to listOf(EnqueueJob(job))
                } else {
                    // Text, and media whose URL already begins with "http", are resent as plain
                    // message sends. A null content becomes an empty string.
                    val job =
                        MessageSendJob(
                            channelId,
                            message.content ?: "",
                            message.replyTo?.messageId,
                            message.id,
                            message.clientNonce ?: message.id,
                        )
                    state to listOf(EnqueueJob(job))
                }
            }

            // ── Reply / edit ───────────────────────────────────────────────
            is SetReplyTo -> state.copy(replyTo = action.message) to noEffects

            CancelReply -> state.copy(replyTo = null) to noEffects

            // Closes the mention popup by clearing both the query and the suggestion list.
            DismissMentions ->
                state.copy(
                    mentionQuery = null,
                    mentionSuggestions = noEffects.let { emptyList() },
                ) to noEffects

            // Drops the chosen attachment without sending it.
            ClearAttachment ->
                state.copy(
                    pendingAttachmentUri = null,
                    pendingAttachmentType = null,
                    pendingAttachmentMimeType = null,
                    pendingAttachmentFileName = null,
                    pendingAttachmentFileSize = null,
                    pendingAttachmentDurationMs = null,
                ) to noEffects

            is StartEdit -> state.copy(editingMessage = action.message) to noEffects

            CancelEdit -> state.copy(editingMessage = null) to noEffects

            is SubmitEdit -> {
                // A submit with no message being edited, or no channel, is ignored.
                val editing = state.editingMessage ?: return state to noEffects
                val channelId = state.channelId ?: return state to noEffects
                // The edit mode closes at once. The message text changes only when a
                // MessageUpdated action arrives.
                state.copy(editingMessage = null) to
                    listOf(EditMessageRequest(channelId, editing.id, action.content))
            }

            // ── Delete / pin ───────────────────────────────────────────────
            is DeleteMessage -> {
                val channelId = state.channelId ?: return state to noEffects
                val messageId = action.messageId
                // A "temp_" message was never confirmed, so there is nothing to delete remotely.
                if (messageId.startsWith("temp_")) {
                    // Never confirmed: drop it with its stored copy and its queued send.
                    val clientNonce = state.messages.find { it.id == messageId }?.clientNonce
                    // Removes the message outright instead of soft-deleting it. The effect
                    // discards its stored copy and its queued send.
                    return state.copy(messages = state.messages.filter { it.id != messageId }) to
                        listOf(DiscardPendingMessage(messageId, clientNonce))
                }
                // Confirmed messages are marked deleted locally before the server request, so the
                // change shows at once.
                val updated =
                    state.messages.map {
                        if (it.id == messageId) it.copy(isDeleted = true) else it
                    }
                state.copy(messages = updated) to listOf(DeleteMessageRequest(channelId, messageId))
            }

            is PinMessage2 -> {
                // Pinning and unpinning change no state. The pinned list is refreshed only by
                // later PinnedMessagesLoaded or MessageUpdated actions.
                val channelId = state.channelId ?: return state to noEffects
                state to listOf(PinMessageRequest(channelId, action.messageId))
            }

            is UnpinMessage -> {
                val channelId = state.channelId ?: return state to noEffects
                state to listOf(UnpinMessageRequest(channelId, action.messageId))
            }

            // ── Reactions ──────────────────────────────────────────────────
            is AddReaction -> {
                // Optimistic update: the reaction changes locally, and a ReactionJob with add=true
                // is queued.
                val channelId = state.channelId ?: return state to noEffects
                val updated =
                    state.messages.map { msg ->
                        if (msg.id == action.messageId) {
                            // If the emoji is already present, its count goes up by one and it is
                            // marked as the user's. Otherwise a new reaction is appended with
                            // count 1.
                            val existing = msg.reactions.firstOrNull { it.emoji == action.emoji }
                            val reactions =
                                if (existing != null) {
                                    msg.reactions.map {
                                        if (it.emoji == action.emoji) {
                                            it.copy(count = it.count + 1, reactedByMe = true)
                                        } else {
                                            it
                                        }
                                    }
                                } else {
                                    msg.reactions + MessageReaction(action.emoji, 1, true)
                                }
                            msg.copy(reactions = reactions)
                        } else {
                            msg
                        }
                    }
                val job = ReactionJob(action.messageId, channelId, action.emoji, true)
                state.copy(messages = updated) to listOf(EnqueueJob(job))
            }

            is RemoveReaction -> {
                // Mirrors AddReaction, with a ReactionJob carrying false.
                val channelId = state.channelId ?: return state to noEffects
                val updated =
                    state.messages.map { msg ->
                        if (msg.id == action.messageId) {
                            val reactions =
                                msg.reactions.mapNotNull {
                                    if (it.emoji == action.emoji) {
                                        // Example: a count of 3 becomes 2 and stays with
                                        // reactedByMe false, while a count of 1 becomes 0 and the
                                        // reaction is removed from the list.
                                        val count = it.count - 1
                                        if (count <= 0) null else it.copy(count = count, reactedByMe = false)
                                    } else {
                                        it
                                    }
                                }
                            msg.copy(reactions = reactions)
                        } else {
                            msg
                        }
                    }
                val job = ReactionJob(action.messageId, channelId, action.emoji, false)
                state.copy(messages = updated) to listOf(EnqueueJob(job))
            }

            // ── Forward destinations ──────────────────────────────────────
            is StartForward -> {
                // Remembers which message is being forwarded and loads the possible target
                // channels.
                val channelId = state.channelId ?: return state to noEffects
                state.copy(forwardingMessage = action.message) to listOf(LoadForwardChannels(channelId))
            }

            is ForwardChannelsLoaded ->
                state.copy(
                    forwardChannels = action.channels,
                ) to noEffects

            is ForwardMessage -> {
                // Forwarding needs both a current channel and a message chosen by StartForward.
                // Without either, the action is ignored.
                val channelId = state.channelId ?: return state to noEffects
                val message = state.forwardingMessage ?: return state to noEffects
                // The forward state is cleared at once, and the request names the source channel,
                // the target channel and the message id.
                state.copy(
                    forwardingMessage = null,
                    forwardChannels = emptyList(),
                ) to listOf(ForwardMessageRequest(channelId, action.targetChannelId, message.id))
            }

            // Clears the forward state without sending anything.
            CancelForward ->
                state.copy(
                    forwardingMessage = null,
                    forwardChannels = emptyList(),
                ) to noEffects

            // ── Search ────────────────────────────────────────────────────
            is SetSearchActive -> {
                // Closing search resets the query, results, index and count. Opening search keeps
                // any earlier query and results as they were.
                val next =
                    if (!action.active) {
                        state.copy(
                            isSearchActive = false,
                            searchQuery = "",
                            searchResults = emptyList(),
                            currentMatchIndex = -1,
                            totalMessageCount = 0,
                        )
                    } else {
                        state.copy(isSearchActive = true)
                    }
                next to noEffects
            }

            is SearchQueryChanged -> {
                // The raw query is stored even when blank, so the text field keeps what the user
                // typed.
                val withQuery = state.copy(searchQuery = action.query)
                val next =
                    if (action.query.isBlank()) {
                        withQuery.copy(
                            searchResults = emptyList(),
                            currentMatchIndex = -1,
                            totalMessageCount = 0,
                        )
                    } else {
                        search(withQuery, action.query)
                    }
                next to noEffects
            }

            // ── Search stepping ───────────────────────────────────────────
            NextSearchMatch -> {
                // With no matches, stepping does nothing and no scroll effect is emitted.
                val matches = state.searchResults
                if (matches.isEmpty()) return state to noEffects
                // Wraps forward: with 3 matches, index 2 goes to 0, and index -1 goes to 0.
                val index = (state.currentMatchIndex + 1) % matches.size
                state.copy(currentMatchIndex = index) to listOf(ScrollToMessage(matches[index]))
            }

            PreviousSearchMatch -> {
                val matches = state.searchResults
                if (matches.isEmpty()) return state to noEffects
                val current = state.currentMatchIndex
                // Wraps backward: with 3 matches, index 0 or -1 goes to 2. Each step emits a
                // ScrollToMessage for that match.
                val index = if (current <= 0) matches.size - 1 else current - 1
                state.copy(currentMatchIndex = index) to listOf(ScrollToMessage(matches[index]))
            }

            // ── Hashtags ──────────────────────────────────────────────────
            is ClearHashtagFilter -> {
                // Removes the hashtag filter and reloads the unfiltered latest page, showing
                // loading meanwhile.
                val channelId = state.channelId ?: return state to noEffects
                state.copy(
                    isLoading = true,
                    activeHashtagFilter = null,
                ) to listOf(LoadMessages(channelId = channelId, hashtagFilter = null))
            }

            // ── Read markers ──────────────────────────────────────────────
            is MarkAsRead -> {
                // Read markers are sent only for confirmed messages, since a "temp_" id is unknown
                // to the server.
                val channelId = state.channelId ?: return state to noEffects
                val messageId = action.messageId
                if (messageId.startsWith("temp_")) return state to noEffects
                val job = ReadMarkerJob(channelId, messageId)
                // Zeroes the local unread count at once. The effects queue the read marker and
                // clear the channel's notifications.
                state.copy(unreadCount = 0) to listOf(EnqueueJob(job), ClearChannelNotifications(channelId))
            }

            // ── Message info sheet ────────────────────────────────────────
            is ShowMessageInfo -> {
                // Opens the info sheet for one message and resets earlier entries and errors, so a
                // new sheet never shows stale data while it loads.
                val channelId = state.channelId ?: return state to noEffects
                state.copy(
                    infoMessageId = action.messageId,
                    infoEntries = emptyList(),
                    isInfoLoading = true,
                    infoError = null,
                ) to listOf(LoadMessageInfo(channelId, action.messageId))
            }

            is MessageInfoLoaded ->
                state.copy(
                    infoEntries = action.entries,
                    isInfoLoading = false,
                ) to noEffects

            is MessageInfoFailed ->
                state.copy(
                    isInfoLoading = false,
                    infoError = action.error,
                ) to noEffects

            // Closing the sheet resets all four info fields to their empty values.
            DismissMessageInfo ->
                state.copy(
                    infoMessageId = null,
                    infoEntries = emptyList(),
                    isInfoLoading = false,
                    infoError = null,
                ) to noEffects

            // ── Mute ──────────────────────────────────────────────────────
            ToggleMute -> {
                // Optimistic toggle: the flag flips at once, and isMuteUpdating blocks further
                // toggles until MuteStateChanged arrives.
                val channelId = state.channelId ?: return state to noEffects
                if (state.isMuteUpdating) return state to noEffects
                // The effect gets the state before the flip, wasMuted, and the new value is its
                // negation.
                val wasMuted = state.isMuted
                state.copy(
                    isMuted = !wasMuted,
                    isMuteUpdating = true,
                ) to listOf(UpdateMute(channelId, wasMuted))
            }

            is MuteStateChanged ->
                state.copy(
                    isMuted = action.isMuted,
                    isMuteUpdating = false,
                ) to noEffects

            DismissError -> state.copy(error = null) to noEffects

            is MessageFailed -> {
                // Marks the local message FAILED, so it stays visible for RetryMessage. A fixed
                // error text is also stored and a ShowSendFailed effect is emitted.
                val updated =
                    state.messages.map {
                        if (it.id == action.messageId) {
                            it.copy(status = MessageStatus.FAILED)
                        } else {
                            it
                        }
                    }
                state.copy(
                    messages = updated,
                    error = "Не удалось отправить сообщение",
                ) to listOf(ShowSendFailed(action.messageId))
            }
        }
    }

    // ── Pure helpers ────────────────────────────────────────────────

    /** Recomputes the search matches for [query] over the loaded messages. */
    fun search(
        state: ChatState,
        query: String,
    ): ChatState {
        // Matching ignores case because both the query and each message text are lower-cased
        // before comparing.
        val lowerQuery = query.lowercase()
        val matches = ArrayList<String>()
        var count = 0
        for (msg in state.messages) {
            // Messages without text, such as media without a caption, are skipped.
            val content = msg.content ?: continue
            val lower = content.lowercase()
            if (lower.isEmpty()) continue
            // Split counts non-overlapping occurrences: "abcabc" split on "abc" gives three
            // pieces, so 2 occurrences. "aaa" split on "aa" gives 1.
            val occurrences = lower.split(lowerQuery).size - 1
            if (occurrences > 0) {
                matches.add(msg.id)
                count += occurrences
            }
        }
        // searchResults holds each matching message id once, in list order, while
        // totalMessageCount sums every occurrence. The index points to the first match, or -1 when
        // nothing matched.
        return state.copy(
            searchResults = matches,
            currentMatchIndex = if (matches.isNotEmpty()) 0 else -1,
            totalMessageCount = count,
        )
    }

    /**
     * Inserts or replaces one message and returns a new state, leaving the input list unchanged.
     */
    fun upsertMessage(
        state: ChatState,
        incoming: Message,
        replaceId: String?,
    ): ChatState {
        val msgs = state.messages.toMutableList()
        // A replaceId found in the list is replaced in place, which keeps the message's position.
        // If it is not found, the code falls through to matching by the incoming id.
        if (replaceId != null) {
            val idx = msgs.indexOfFirst { it.id == replaceId }
            if (idx >= 0) {
                msgs[idx] = incoming
                return state.copy(messages = msgs)
            }
        }
        // An incoming message whose id is already present replaces that entry, so a repeated event
        // does not duplicate it.
        val dupIdx = msgs.indexOfFirst { it.id == incoming.id }
        if (dupIdx >= 0) {
            msgs[dupIdx] = incoming
            return state.copy(messages = msgs)
        }
        // New messages are appended at the end without re-sorting.
        msgs.add(incoming)
        return state.copy(messages = msgs)
    }

    /**
     * Gives a fixed MIME type per media type for retries: IMAGE is image/jpeg, VIDEO is video/mp4
     * and VOICE is audio/ogg. Any other type gets the generic binary type.
     */
    fun mimeTypeOf(type: MessageType): String =
        when (type) {
            MessageType.IMAGE -> "image/jpeg"
            MessageType.VIDEO -> "video/mp4"
            MessageType.VOICE -> "audio/ogg"
            else -> "application/octet-stream"
        }
}
