/*
 * Carries an error as a plain String inside a ChatEvent, not as an exception.
 */
package app.chat2

data class ReadByListFailed(val error: String) : ChatEvent
