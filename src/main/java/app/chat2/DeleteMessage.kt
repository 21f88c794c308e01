/*
 * Names a message by channel id and message id together as a ChatCommand.
 */
package app.chat2

data class DeleteMessage(val channelId: String, val messageId: String) : ChatCommand
