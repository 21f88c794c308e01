/*
 * Keeps the message, pin state, sender, every action callback and the modifier from one
 * MessageBubbleContent call as fields. On invoke it passes them back in the same order.
 */
package app.chat.ui3

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.model.MessageSender

// Restarts MessageBubbleContent with the arguments of its last call; every kind does the same.
class MessageDialogContent(
    val message: MessageUiModel,
    val isPinned: Boolean,
    val sender: MessageSender,
    val onReply: () -> Unit,
    val onEdit: () -> Unit,
    val onForward: (MessageUiModel) -> Unit,
    val onDelete: (MessageUiModel) -> Unit,
    val onPin: (MessageUiModel) -> Unit,
    val onReact: (MessageUiModel) -> Unit,
    val onCopy: () -> Unit,
    val onSelect: () -> Unit,
    val onShare: () -> Unit,
    val onReport: () -> Unit,
    val onOpen: () -> Unit,
    val onTranslate: (MessageUiModel) -> Unit,
    val onLongPress: () -> Unit,
    val onDismiss: () -> Unit,
    val modifier: Modifier,
    val changedFlags: Int,
    val defaultFlags: Int,
    val kind: Int,
) : @Composable () -> Unit {
    /**
     * Arguments go by position, and many of them share the type () -> Unit. Reordering these
     * fields or that function's parameters would swap actions with no compile error.
     */
    @Composable
    override fun invoke() = MessageBubbleContent(
        message,
        isPinned,
        sender,
        onReply,
        onEdit,
        onForward,
        onDelete,
        onPin,
        onReact,
        onCopy,
        onSelect,
        onShare,
        onReport,
        onOpen,
        onTranslate,
        onLongPress,
        onDismiss,
        modifier,
    )
}
