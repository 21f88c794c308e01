/*
 * Carries a single channel id as a ChatCommand, with value equality and copy().
 */
package app.chat2

data class LoadChannelHashtags(val channelId: String) : ChatCommand
