/*
 * Groups the text sections of a methodology: five strings and three lists of strings, compared by
 * value.
 */
package app.feed

data class MethodologySections(
    val intro: String,
    val credentials: List<String>,
    val collaboration: List<String>,
    val reviewsCTA: String,
    val credo: String,
    val antiPrinciples: List<String>,
    val closing: String,
    val bookCall: String
)
