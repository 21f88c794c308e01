/*
 * Action that names one message by id for pinning, as ChatAction.
 */
package app.chat2

data class PinMessage2(val messageId: String) : ChatAction
