/*
 * Chat event carrying the full DTO of a message that was pinned.
 */
package app.chat.ws

import app.wire.dto.MessageDto

data class MessagePinned(val message: MessageDto) : ChatEvent()
