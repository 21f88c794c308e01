/*
 * Turns each incoming ChatState into the chat screen's UI state and starts or stops the side work
 * that state calls for. Messages whose sender is the current user get isMine set, and the read-by
 * set is rebuilt only when a new list arrives, because both results are cached against the exact
 * list instance. The function then updates the upload-progress and local-media-path maps and
 * starts or cancels a polling job for media still processing. It also mirrors the reply target and
 * fires a pending scroll once its message appears. Last, it copies everything into uiState.
 */
package app.chat

import androidx.lifecycle.viewModelScope

import com.midedor.shared.domain.model.MediaStatus
import com.midedor.shared.domain.model.MessageStatus

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Every derived value is recomputed or reused here, so call this on each ChatState emission.
 */
internal fun ChatRoomViewModel.chatMessagesUpdate(
    chatState: ChatState,
) {
    // Reuse the previous result while the same list instance is delivered.
    val seededMessages =
        if (chatState.messages === lastMessageList &&
            chatState.currentUserId == uiState.value.currentUserId
        ) lastMessageListResult
        else {
            (chatState.currentUserId?.let { selfId ->
                chatState.messages.map { message ->
                    if (!message.isMine &&
                        message.senderId == selfId
                    ) message.copy(isMine = true)
                    else message
                }
            } ?: chatState.messages).also {
                // Stored together so that the identity check above always pairs the list with the
                // result computed from it.
                lastMessageList = chatState.messages
                lastMessageListResult = it
            }
        }

    // The set is rebuilt only for a new list instance, so uiState keeps the same set object while
    // the list object is unchanged.
    val stableReadBySet: Set<String> = chatState.readByList
        .let { list ->
            if (list === lastReadByList) lastReadBySet
            else list.toHashSet().also { set ->
                lastReadByList = list
                lastReadBySet = set
            }
        }

    run {
        // Only pending messages with a temp_ id count as active uploads. For example, pending
        // temp_1, sent temp_2 and pending m3 give {temp_1}.
        val activeMediaIds: Set<String> = chatState.messages
            .asSequence()
            .filter {
                it.status == MessageStatus.PENDING &&
                    it.id.startsWith("temp_")
            }
            .mapTo(LinkedHashSet()) { it.id }
        // Starts from a copy of the current progress so that values already reported for running
        // uploads are kept.
        val nextProgress = LinkedHashMap<String, Float>(
            uploadProgress.value
        )
        for (id in activeMediaIds) {
            // putIfAbsent gives new uploads 0 without resetting ones already in progress.
            nextProgress.putIfAbsent(id, 0f)
        }
        // Drops uploads that are no longer active. For example, {temp_1: 0.5, temp_9: 1.0} with
        // active {temp_1, temp_2} becomes {temp_1: 0.5, temp_2: 0}.
        nextProgress.keys.retainAll(
            activeMediaIds
        )
        uploadProgress.value = nextProgress
    }

    // Rebuilt from scratch on each call, so messages that have left the list lose their entries.
    // Messages with no mediaUrl, or with a null or blank mapped path, get no entry.
    val resolvedLocalPaths = mutableMapOf<String, String>()
    for (message in chatState.messages) {
        val path = message.mediaUrl
            ?.let { mediaUrlToLocalPath[it] }
        if (!path.isNullOrBlank()) {
            resolvedLocalPaths[message.id] = path
        }
    }
    localMediaPaths.value = resolvedLocalPaths

    // Only the size of this set is used, in the log below; whether it is empty decides between
    // starting and stopping the poll.
    val processingIds: Set<String> = chatState.messages
        .filter { it.mediaStatus == MediaStatus.PROCESSING }
        .mapTo(LinkedHashSet()) { it.id }
    if (processingIds.isNotEmpty()) {
        // A new loop starts only when there is no job or the old one has ended, so repeated
        // updates never run two polls at once.
        if (transcodeJob == null ||
            transcodeJob?.isActive != true
        ) {
            EventLog.logInfo(
                event = (
                    "media_upload" +
                        ".transcode_poll_start"
                ),
                fields = mapOf(
                    "count" to processingIds.size,
                ),
            )
            // Every 2 seconds the loop reads the latest uiState, not the chatState captured here.
            // It reloads with loadMoreMessages(true) while any message is processing or a load is
            // running, and exits once neither holds.
            transcodeJob = viewModelScope.launch {
                while (true) {
                    delay(2_000)
                    val latestState = uiState.value
                    val stillPending = latestState
                        .messages
                        .any {
                            it.mediaStatus ==
                                MediaStatus.PROCESSING
                        }
                        .or(
                            latestState.isLoading,
                        )
                    if (!stillPending) {
                        EventLog.logInfo(
                            event = (
                                "media_upload" +
                                    ".transcode" +
                                    "_poll_done"
                            ),
                        )
                        break
                    }
                    loadMoreMessages(
                        true
                    )
                }
            }
        }
    } else {
        // With nothing processing, the poll stops. Clearing the reference lets the next processing
        // message start a fresh loop.
        transcodeJob?.cancel()
        transcodeJob = null
    }

    // Written only on change, so an unchanged reply target is not written again.
    if (currentMessageFlow.value !=
        chatState.replyingTo
    ) {
        currentMessageFlow.value =
            chatState.replyingTo
    }

    val targetMessageId = pendingScrollTarget.value
    if (targetMessageId != null) {
        // The target is stored as a string, so each message id is compared through toString().
        val targetFound = chatState.messages.any {
            it.id.toString() == targetMessageId
        }
        if (targetFound) {
            // Cleared before emitting so the scroll fires once. If the target is not yet in the
            // list, it waits for a later update, such as one after more messages load.
            pendingScrollTarget.value = null

            viewModelScope.launch {
                scrollHelper.emitChannelId(targetMessageId)
            }
        }
    }

    val currentUiState = uiState.value
    // Fields not listed keep their current values. Messages come from the isMine-adjusted list,
    // and readBySet comes from the cached set.
    uiState.value = currentUiState.copy(
        channelName =
            chatState.channelName,
        channelType =
            chatState.channelType,
        isConnected =
            chatState.isConnected,
        messages =
            seededMessages,
        pinnedMessages =
            chatState.pinnedMessages,
        isLoading =
            chatState.isLoading,
        isRefreshing =
            chatState.isRefreshing,
        error =
            chatState.error,
        nextCursor =
            chatState.nextCursor,
        hasMore =
            chatState.hasMore,
        typingUsers =
            chatState.typingUsers,
        onlineCount =
            chatState.onlineCount,
        replyingTo =
            chatState.replyingTo,
        editingMessage =
            chatState.editingMessage,
        currentUserId =
            chatState.currentUserId,
        currentUserRole =
            chatState.currentUserRole,
        canPin = chatState.canPin,
        draftText =
            chatState.draftText,
        readByList =
            chatState.readByList,
        readBySet =
            stableReadBySet,
        currentMatchIndex =
            chatState.currentMatchIndex,
        totalMatchCount =
            chatState.totalMatchCount,
        searchQuery =
            chatState.searchQuery,
        matchedMessageIds =
            chatState.matchedMessageIds,
        isSearchActive =
            chatState.isSearchActive,
        highlightedMessageId =
            chatState.highlightedMessageId,
        selectedMessage =
            chatState.selectedMessage,
        onlineUserIds =
            chatState.onlineUserIds,
        attachmentItems =
            chatState.pendingAttachments.map { it.toUiModel() },
        canManageChannel =
            chatState.canManageChannel,
        isE2ee =
            chatState.isE2ee,
        isEncrypted =
            chatState.isEncrypted,
        showJumpToLatest =
            chatState.showJumpToLatest,
        canSendText =
            chatState.canSendText,
        isReadOnly =
            chatState.isReadOnly,
    )

    if (ScreenHelpers.enabled) {
        val count = uiState.value.messages.size
        // Logs only when the message count changes, not on every update.
        if (count != lastRenderedCount) {
            lastRenderedCount = count
            // The channel tag is the first 8 characters of the store's channel id, or unknown when
            // the id is null.
            val channelTag = chatStore.state.value.channelId
                ?.take(8)
                ?: "unknown"
            DebugLog.log(
                DebugLog.Category.NETWORK,
                (
                    "chatroom.render_counts" +
                        " source=store" +
                        " channel=" +
                        channelTag +
                        " messages=" +
                        count
                )
            )
        }
    }
}
