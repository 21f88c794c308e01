/*
 * Pairs one channel id with a list of message ids.
 */
package app.chat

data class Event(val channelId: String, val messageIds: List<String>)
