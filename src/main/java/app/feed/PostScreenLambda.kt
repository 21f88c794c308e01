/*
 * Stores every FeedPostCard argument up front, so the card can later be invoked as a composable
 * with no parameters. invoke passes each stored value through unchanged.
 */
package app.feed

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.ui.chat.FeedPostCard

internal class PostScreenLambda(
    private val post: Post,
    private val onClick: () -> Unit,
    private val onLikeClick: () -> Unit,
    private val modifier: Modifier,
    private val enabled: Boolean,
    private val expanded: Boolean,
    private val onSelect: (Post) -> Unit
) {
    @Composable
    operator fun invoke() {
        FeedPostCard(
            post = post,
            onClick = onClick,
            onLikeClick = onLikeClick,
            modifier = modifier,
            enabled = enabled,
            expanded = expanded,
            onSelect = onSelect
        )
    }
}
