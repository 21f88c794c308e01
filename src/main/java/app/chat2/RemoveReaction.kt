/*
 * Pairs a message id with an emoji as a ChatEvent; equal when both fields match.
 */
package app.chat2

data class RemoveReaction(val messageId: String, val emoji: String) : ChatEvent
