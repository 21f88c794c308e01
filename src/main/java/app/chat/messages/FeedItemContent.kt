/*
 * Renders one lazy-list row for an index, choosing by kind between a pinned chat message row and a
 * feed post card. The loosely typed items, theme, callback and extra are cast differently for each
 * kind. Kind 0 expects Message items, AppColors, a (Message) -> Unit and a MutableState<Boolean>.
 * Every other kind expects Post items, a nullable AuthUiState, a (String) -> Unit and a
 * FeedViewModel. The caller must pass values of those types and an index that is valid for items,
 * or the casts and the list access throw.
 */
package app.chat.messages

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.chat.AuthUiState
import app.chat.FeedViewModel
import app.feed.FeedPostCard
import app.feed.PostCardModel
import app.ui.screens.AppColors
import app.ui2.MessageFormatter
import com.midedor.shared.domain.model.Message
import com.midedor.shared.domain.model.Post
import kotlinx.datetime.Clock

class FeedItemContent(
    val items: List<*>,
    val theme: Any?,
    val callback: Function1<*, *>,
    val extra: Any?,
    val kind: Int,
) {
    @Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // kind is fixed at construction, so one instance always renders the same row type: 0
        // selects the message row and every other value, negatives included, selects the post
        // card.
        when (kind) {
            0 -> {
                val it = items[index] as Message
                val onSelect = callback as (Message) -> Unit
                val colors = theme as AppColors
                // The flag is owned by the caller; the click handler below writes false into it,
                // so any composable reading this state recomposes.
                val showPinned = extra as MutableState<Boolean>
                val modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .testTag("pinned_item_${it.id}")
                Row(
                    modifier = modifier
                        .clickable {
                            // The callback runs before the flag is cleared, so it still sees the
                            // flag as true.
                            onSelect(it)
                            showPinned.value = false
                        }
                        .padding(horizontal = 4.dp, vertical = 6.dp)
                ) {
                    // weight(1f) gives the column the row's remaining width, and the body text is
                    // cut with an ellipsis after two lines.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(text = it.senderName, color = colors.primary, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                        Text(
                            text = MessageFormatter.format(it),
                            color = colors.textPrimary,
                            fontSize = 12.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2
                        )
                    }
                }
                // A divider follows every row, including the last one in the list.
                HorizontalDivider(color = colors.textSecondary.copy(alpha = 0.5f))
            }
            else -> {
                val post = items[index] as Post
                val displayPost = PostCardModel(
                    id = post.id,
                    authorName = post.authorName,
                    authorAvatarUrl = post.authorAvatarUrl,
                    isOwnerPost = post.authorName.equals("Вероника", ignoreCase = true),
                    title = post.title,
                    body = post.body,
                    imageUrl = post.mediaUrls.firstOrNull(),
                    likesCount = post.likesCount,
                    commentsCount = post.commentsCount,
                    isLiked = post.isLiked,
                    timeAgo = run {
                        // Labels come from whole hours and days. For example, 5 hours gives "5ч",
                        // 30 hours (1 day) gives the yesterday label, 50 hours (2 days) gives "2
                        // дней", and 20 days gives 20 / 7 = "2 нед.". A publish time in the future
                        // makes hours negative, which falls into the first branch.
                        val elapsed = Clock.System.now() - post.publishedAt
                        val hours = elapsed.inWholeHours
                        val days = elapsed.inWholeDays
                        when {
                            hours < 1 -> "Только что"
                            hours < 24 -> "${hours}ч"
                            days == 1L -> "Вчера"
                            days < 7 -> "${days} дней"
                            else -> "${days / 7} нед."
                        }
                    }
                )
                val onPostClickMethod = callback as (String) -> Unit
                val nav = extra as FeedViewModel
                // Any null along the chain (theme, user or role) makes the comparison false, so a
                // signed-out state is never treated as admin.
                val isAdmin = (theme as AuthUiState?)?.user?.role?.name == "ADMIN"

                // Clicks report post.id through the constructor callback, while like and pin
                // actions go straight to the view model. The fourth argument is passed as null.
                FeedPostCard(
                    displayPost,
                    { onPostClickMethod(post.id) },
                    { nav.toggleLike(post.id) },
                    null,
                    isAdmin,
                    post.pinned,
                    { nav.togglePin(it) }
                )
            }
        }
    }
}
