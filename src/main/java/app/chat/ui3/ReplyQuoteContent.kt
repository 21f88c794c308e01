/*
 * Stores every argument of a MessageBubble call so the bubble can be drawn later by calling the
 * object as a composable. The object holds no logic of its own. invoke passes each stored property
 * unchanged to the parameter of the same name.
 */
package app.chat.ui3

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

class ReplyQuoteContent(
    val message: MessageUiModel,
    val onClick: () -> Unit,
    val onLongClick: () -> Unit,
    val onReply: () -> Unit,
    val onCopy: () -> Unit,
    val onDelete: () -> Unit,
    val onForward: () -> Unit,
    val onImageClick: (String) -> Unit,
    val onVideoClick: (String) -> Unit,
    val onUserClick: (String) -> Unit,
    val onLinkClick: (String) -> Unit,
    val onDismiss: (String) -> Unit,
    val onAvatarClick: () -> Unit,
    val onBubbleClick: () -> Unit,
    val modifier: Modifier,
) {
    /**
     * Each callback is forwarded as the same instance it was built with, so this object adds no
     * click behaviour of its own.
     */
    @Composable operator fun invoke() = MessageBubble(
        message = message,
        onClick = onClick,
        onLongClick = onLongClick,
        onReply = onReply,
        onCopy = onCopy,
        onDelete = onDelete,
        onForward = onForward,
        onImageClick = onImageClick,
        onVideoClick = onVideoClick,
        onUserClick = onUserClick,
        onLinkClick = onLinkClick,
        onDismiss = onDismiss,
        onAvatarClick = onAvatarClick,
        onBubbleClick = onBubbleClick,
        modifier = modifier,
    )
}
