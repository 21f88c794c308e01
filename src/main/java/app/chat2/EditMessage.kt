/*
 * Holds a channel id, a message id and replacement text as one ChatCommand.
 */
package app.chat2

data class EditMessage(val channelId: String, val messageId: String, val newContent: String) : ChatCommand
