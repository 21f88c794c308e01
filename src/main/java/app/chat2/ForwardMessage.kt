/*
 * Names a message id and two channel ids, source then target, as a ChatCommand; the two ids share
 * the String type, so swapping them still compiles.
 */
package app.chat2

data class ForwardMessage(
    val sourceChannelId: String,
    val targetChannelId: String,
    val messageId: String
) : ChatCommand
