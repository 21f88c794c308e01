/*
 * Identifies one message by channel id and message id as a ChatCommand value.
 */
package app.chat2

data class GetMessageReaders(val channelId: String, val messageId: String) : ChatCommand
