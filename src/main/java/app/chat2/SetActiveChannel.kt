/*
 * Carries only a channel id as a ChatCommand; two instances are equal when the ids match.
 */
package app.chat2

data class SetActiveChannel(val channelId: String) : ChatCommand
