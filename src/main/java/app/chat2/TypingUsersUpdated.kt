/*
 * Holds a list of strings as a ChatEvent; equality compares the lists element by element.
 */
package app.chat2

data class TypingUsersUpdated(val typingUsers: List<String>) : ChatEvent
