/*
 * Chat event holding an error code string alongside a message string.
 */
package app.chat.ws

data class Error(val code: String, val message: String) : ChatEvent()
