/*
 * Requires a channel id, while cursor, hashtag and aroundMessageId default to null, so
 * LoadMessages("c") sets only the channel.
 */
package app.chat2

data class LoadMessages(
    val channelId: String,
    val cursor: String? = null,
    val hashtag: String? = null,
    val aroundMessageId: String? = null
) : ChatCommand
