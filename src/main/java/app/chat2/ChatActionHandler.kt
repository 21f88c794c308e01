/*
 * Maps each ChatCommand to one chatRepository call and reports the outcome by sending ChatEvent
 * values through ctx.eventChannel. Loading messages, the channel and forward targets turns success
 * into a matching loaded event and failure into LoadFailed with a Russian fallback text. Edit,
 * delete, pin, unpin and forward report only failures. Typing errors are swallowed, mute toggling
 * reports a state on both outcomes, and the active-channel and sync commands do nothing here.
 */
package app.chat2

import ui.layout.ChatContext

/**
 * Each repository call is awaited in turn, but events are posted with trySend and its result is
 * never checked, so this function does not wait for the event consumer.
 */
suspend fun chatActionHandler(action: ChatCommand, ctx: ChatContext) {
    when (action) {
        is LoadMessages -> {
            // Cursor, hashtag and aroundMessageId are forwarded unchanged. On success the page's
            // items, nextCursor and hasMore are copied into a single MessagesLoaded event.
            ctx.chatRepository.getMessages(
                channelId = action.channelId,
                cursor = action.cursor,
                hashtag = action.hashtag,
                aroundMessageId = action.aroundMessageId,
            ).onSuccess { page ->
                ctx.eventChannel.trySend(
                    MessagesLoaded(
                        messages = page.items,
                        nextCursor = page.nextCursor,
                        hasMore = page.hasMore
                    )
                )
            }.onFailure { e ->
                ctx.eventChannel.trySend(
                    LoadFailed(e.message ?: "Не удалось загрузить сообщения")
                )
            }
        }

        is LoadChannel -> {
            // Only name, type, canSendText and unreadCount are taken from the loaded channel into
            // ChannelLoaded.
            ctx.chatRepository.getChannel(action.channelId).onSuccess { chat ->
                ctx.eventChannel.trySend(
                    ChannelLoaded(
                        name = chat.name,
                        type = chat.type,
                        canSendText = chat.canSendText,
                        unreadCount = chat.unreadCount,
                    )
                )
            }.onFailure { e ->
                ctx.eventChannel.trySend(
                    LoadFailed(e.message ?: "Не удалось загрузить канал")
                )
            }
        }

        is LoadPinnedMessages -> {
            // There is no onFailure branch here, so a failed pin lookup sends no event at all.
            ctx.chatRepository.listPinnedMessages(action.channelId).onSuccess { pins ->
                ctx.eventChannel.trySend(PinnedMessagesUpdated(pins))
            }
        }

        is LoadChannelHashtags -> {
            // Like pinned messages, a failed hashtag lookup sends no event.
            ctx.chatRepository.getChannelHashtags(action.channelId).onSuccess { hashtags ->
                ctx.eventChannel.trySend(HashtagsLoaded(hashtags))
            }
        }

        is EditMessage -> {
            // Success sends nothing from this handler. Only a failure produces a LoadFailed that
            // embeds the exception message.
            ctx.chatRepository.editMessage(
                action.channelId,
                action.messageId,
                action.newContent
            ).onFailure { e ->
                ctx.eventChannel.trySend(LoadFailed("Не удалось отредактировать: ${e.message}"))
            }
        }

        is DeleteMessage -> {
            ctx.chatRepository.deleteMessage(action.channelId, action.messageId)
                .onFailure { e -> ctx.eventChannel.trySend(LoadFailed("Не удалось удалить: ${e.message}")) }
        }

        is PinMessage -> {
            ctx.chatRepository.pinMessage(action.channelId, action.messageId)
                .onFailure { e -> ctx.eventChannel.trySend(LoadFailed("Не удалось закрепить: ${e.message}")) }
        }

        is UnpinMessage2 -> {
            ctx.chatRepository.unpinMessage(action.channelId, action.messageId)
                .onFailure { e -> ctx.eventChannel.trySend(LoadFailed("Не удалось открепить: ${e.message}")) }
        }

        is GetMessageReaders -> {
            // Readers use their own ReadByListLoaded and ReadByListFailed pair instead of
            // LoadFailed.
            ctx.chatRepository.getMessageReaders(action.channelId, action.messageId)
                .onSuccess { readers -> ctx.eventChannel.trySend(ReadByListLoaded(readers)) }
                .onFailure { e ->
                    ctx.eventChannel.trySend(ReadByListFailed(e.message ?: "Не удалось загрузить"))
                }
        }

        is ForwardMessage -> {
            ctx.chatRepository.forwardMessage(
                action.sourceChannelId,
                action.targetChannelId,
                action.messageId
            ).onFailure { e ->
                ctx.eventChannel.trySend(LoadFailed("Не удалось переслать: ${e.message}"))
            }
        }

        is LoadForwardChannels -> {
            // Load channels for forwarding, without the current channel
            ctx.chatRepository.getChannels().onSuccess { channels ->
                val filtered = channels.filter { it.id != action.currentChannelId }
                // The current channel is dropped from the candidates. For example, channels a, b,
                // c with currentChannelId b yield [a, c].
                ctx.eventChannel.trySend(ForwardChannelsLoaded(filtered))
            }.onFailure { e ->
                ctx.eventChannel.trySend(LoadFailed("Не удалось загрузить каналы: ${e.message}"))
            }
        }

        is StartTyping2 -> {
            // Any Exception thrown by startTyping is caught and ignored, so typing never emits an
            // event or fails the caller.
            try { ctx.chatRepository.startTyping(action.channelId) } catch (_: Exception) {}
        }

        is StopTyping2 -> {
            // Errors from stopTyping are handled the same way as for startTyping.
            try { ctx.chatRepository.stopTyping(action.channelId) } catch (_: Exception) {}
        }

        is ToggleMute -> {
            // Muting passes a fixed far-future ISO-8601 instant, and unmuting passes null. With
            // currentlyMuted false, mutedUntil becomes the 2099 instant.
            val mutedUntil = if (!action.currentlyMuted) "2099-12-31T00:00:00Z" else null
            ctx.chatRepository.setNotificationsMute(action.channelId, mutedUntil)
                .onSuccess {
                    // On success the reported state is the flipped flag. For example,
                    // currentlyMuted false leads to ChannelMuteChanged(true).
                    ctx.eventChannel.trySend(ChannelMuteChanged(!action.currentlyMuted))
                }
                .onFailure {
                    // On failure the previous flag is reported again, so listeners revert to the
                    // unchanged state.
                    ctx.eventChannel.trySend(ChannelMuteChanged(action.currentlyMuted))
                }
        }
        is app.chat2.SetActiveChannel,
        is app.chat2.ClearActiveChannel,
        is app.chat2.SyncMessages,
            -> {}

    }
}
