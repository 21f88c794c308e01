/*
 * Immutable pair holding one FAQ entry's question text and answer text.
 */
package app.ui.content

data class FaqItem(val question: String, val answer: String)
