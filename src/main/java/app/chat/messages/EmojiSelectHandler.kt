/*
 * Turns a one-argument emoji callback into the two-argument onEmojiSelected call by adding the
 * stored messageId; both branch values make the same call.
 */
package app.chat.messages

class EmojiSelectHandler(val onEmojiSelected: (String, String) -> Unit, private val messageId: String, private val branch: Int) : (String) -> Unit {
    override fun invoke(emoji: String) { when (branch) { 0 -> onEmojiSelected(messageId, emoji); else -> onEmojiSelected(messageId, emoji) } }
}
