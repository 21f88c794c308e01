/*
 * Chat event wrapping the DTO of one new message.
 */
package app.chat.ws

import app.wire.dto.MessageDto

data class NewMessage(val message: MessageDto) : ChatEvent()
