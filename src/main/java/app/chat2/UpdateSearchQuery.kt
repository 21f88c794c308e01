/*
 * Carries one query string as a ChatEvent, compared by value like any data class.
 */
package app.chat2

data class UpdateSearchQuery(val query: String) : ChatEvent
