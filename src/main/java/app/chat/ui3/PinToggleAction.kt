/*
 * Closes the menu, then runs either the unpin or the pin callback, chosen by the message's current
 * isPinned.
 */
package app.chat.ui3

// Every kind runs the same action.
class PinToggleAction(
    val onDismiss: () -> Unit,
    val message: MessageUiModel,
    val onUnpinClick: () -> Unit,
    val onPinClick: () -> Unit,
    val kind: Int,
) : () -> Unit {
    override fun invoke() = onDismiss().let { if (message.isPinned) onUnpinClick() else onPinClick() }
}
