/*
 * Chat event delivering a list of message DTOs for one channel.
 */
package app.chat.ws

import app.wire.dto.MessageDto

data class MessageBatch(val channelId: String, val messages: List<MessageDto>) : ChatEvent()
