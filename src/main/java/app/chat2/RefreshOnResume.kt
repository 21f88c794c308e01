/*
 * Carries a single channel id as a ChatEvent, with value equality and copy().
 */
package app.chat2

data class RefreshOnResume(val channelId: String) : ChatEvent
