/*
 * Carries a single channel id as a ChatCommand, with value equality and copy().
 */
package app.chat2

data class LoadPinnedMessages(val channelId: String) : ChatCommand
