/*
 * Holds only the current channel id as a ChatCommand, equal when ids match.
 */
package app.chat2

data class LoadForwardChannels(val currentChannelId: String) : ChatCommand
