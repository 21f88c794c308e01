/*
 * Value that pairs a reaction emoji with its count, own flag and user names.
 */
package app.chat.ui3

data class ReactionUiModel(
    val emoji: String,
    val count: Int,
    val isOwn: Boolean,
    val users: List<String>
)
