/*
 * Renders the admin post feed with Jetpack Compose. AdminPostsScreen calls getBanState once on
 * entry, reads getDetailState from the view model and passes it to AdminPostsContent, with retry
 * wired to clearError and deletion wired to deletePost. AdminPostsContent chooses one of four
 * views from the state: a full-screen loader, an error with retry, an empty message, or a lazy
 * list of PostCard items. A delete click in a card only records the post in local remembered
 * state. The view model's deletePost runs only after the dialog's Delete button is pressed, and
 * every way out of the dialog clears the pending post.
 */
package admin.users

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.chat.AdminPostsUiState
import app.chat.AdminUsersViewModel
import app.ui.common.UiHelpers
import app.ui.icons.commentIcon
import app.ui.icons.thumbIcon
import app.ui.screens.AppColors
import app.ui.screens.AppShapes
import app.ui.screens.LocalAppColors
import app.ui.widgets.AppLoadingIndicator
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import com.midedor.shared.domain.model.Post

/**
 * Admin Posts Screen — post feed.
 *
 * Supports: scrollable post list, delete confirmation dialog, loading state, error state, empty state.
 */

@Composable
fun PostCard(post: Post, isDeleting: Boolean, onDelete: () -> Unit) {
    // Theme-dependent colors (surface, primary, secondary) come from the composition local, while
    // fixed accents such as the avatar background and pin tint come straight from AppColors.
    val colors = LocalAppColors.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(AppShapes.card)
            .background(colors.surface)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Author + date
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A 32dp circular avatar showing the author's initial.
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .clip(CircleShape)
                    .background(AppColors.avatarBackground),
                contentAlignment = Alignment.Center,
            ) {
                // take(1) gives an empty string for an empty authorName, so the circle then stays
                // blank instead of failing; for example, "anna" shows "A".
                Text(
                    text = post.authorName.take(1).uppercase(),
                    color = AppColors.accent,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            // weight(1f) lets the name and date column take all the remaining width, which pushes
            // the pin icon, when present, to the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = post.authorName,
                    color = colors.primary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // publishedAt is converted in the device's current default time zone, so a post
                // published near midnight can show a different day on devices in different zones.
                val date = post.publishedAt.toLocalDateTime(TimeZone.currentSystemDefault())
                // Builds year-month-day by hand, zero-padding month and day to two digits; for
                // example, month 3 and day 7 become "03" and "07".
                Text(
                    text = "${date.date.year}-${
                        date.date.monthNumber.toString().padStart(2, '0')}-${
                        date.date.dayOfMonth.toString().padStart(2, '0')}",
                    color = colors.secondary,
                    fontSize = 11.sp,
                )
            }
            // Pin indicator
            if (post.pinned) {
                // Drawn only for pinned posts, so the header row has no trailing icon otherwise.
                Icon(
                    imageVector = UiHelpers.pinIcon(),
                    contentDescription = null,
                    modifier = Modifier.size(12.dp),
                    tint = AppColors.pinned,
                )
            }
        }
        // Title + body
        post.title?.takeIf { it.isNotBlank() }?.let { title ->
            Text(
                text = title,
                color = colors.primary,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
        }
        // The body is always shown and cut to three lines with an ellipsis, while the title above
        // it appears only when it is non-null and not blank, capped at two lines.
        Text(
            text = post.body,
            color = colors.secondary,
            fontSize = 13.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 3,
        )
        // Stats row
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Likes and comments counts are each rendered through StatItem as an icon followed by
            // the number.
            StatItem(thumbIcon(), post.likesCount)
            StatItem(commentIcon(), post.commentsCount)
            // The weighted spacer absorbs the free width so the delete control sits at the right
            // end of the stats row.
            Spacer(Modifier.weight(1f))
            // Delete button
            if (isDeleting) {
                // While isDeleting is true, a small spinner takes the place of the button, so the
                // button cannot be pressed again during that time.
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = AppColors.progress,
                    strokeWidth = 2.dp,
                )
            } else {
                // The test tag lets UI tests find this button, and onDelete is passed through
                // unchanged, so the card itself never deletes anything.
                IconButton(
                    onClick = onDelete,
                    modifier = Modifier
                        .testTag("admin_post_delete_button")
                        .size(32.dp)
                        .clip(AppShapes.button)
                        .background(AppColors.deleteButton),
                ) {
                    Icon(
                        imageVector = Icons.Filled.Delete,
                        contentDescription = null,
                    )
                }
            }
        }
    }
}

/**
 * The content composable holds no data of its own beyond the pending-delete post; everything else
 * comes from state and callbacks. The opt-in is required for the Material 3 TopAppBar.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AdminPostsContent(
    state: AdminPostsUiState,
    onBackClick: () -> Unit,
    onRetry: () -> Unit,
    onDelete: (Post) -> Unit,
) {
    val colors = LocalAppColors.current
    // A null value means no dialog is shown. remember keeps the value across recompositions, but
    // not across activity recreation.
    var deletingPost by remember { mutableStateOf<Post?>(null) }
    val posts = state.posts

    Column(
        modifier = Modifier
            .testTag("admin_posts_screen")
            .fillMaxSize()
            .background(colors.background)
    ) {
        TopAppBar(
            title = {
                Text(
                    text = "Публикации",
                    color = colors.primary,
                )
            },
            navigationIcon = {
                IconButton(onClick = onBackClick) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = null,
                        tint = colors.primary,
                    )
                }
            },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = colors.background),
        )
        // Branch order matters. The loader and the full-screen error appear only while the list is
        // empty; once posts exist, the list stays visible. For example, with isLoading true and 5
        // posts, control falls through to the list.
        when {
            state.isLoading && posts.isEmpty() -> {
                AppLoadingIndicator(fullScreen = true)
            }

            // Reached only when not showing the loader, so an error with no posts replaces the
            // whole content area with the message and a retry button.
            state.error != null && posts.isEmpty() -> {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(16.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        text = state.error,
                        color = colors.secondary,
                        fontSize = 14.sp,
                    )
                    Spacer(Modifier.height(12.dp))
                    // Retry simply calls onRetry, and the next state decides what is shown
                    // afterwards.
                    TextButton(onClick = onRetry) {
                        Text(text = "Retry")
                    }
                }
            }

            // Reached when posts is empty and neither the loading nor the error condition matched,
            // for example when isLoading is false and error is null.
            posts.isEmpty() -> {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(16.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        text = "Нет публикаций",
                        color = colors.secondary,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }

            else -> {
                // weight(1f) makes the list fill only the height left in the Column, which keeps
                // room below it for the error text.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Each card's delete action only stores its post in deletingPost, which opens
                    // the confirmation dialog; nothing is deleted yet.
                    items(posts) { post ->
                        PostCard(
                            post = post,
                            isDeleting = false,
                            onDelete = { deletingPost = post },
                        )
                    }
                }
                // When the state carries an error while posts are present, the message is shown
                // under the list instead of replacing it.
                state.error?.let { error ->
                    Text(
                        text = error,
                        modifier = Modifier.padding(16.dp),
                        color = AppColors.progress,
                        fontSize = 14.sp,
                    )
                }
            }
        }
    }

    // ── Delete confirmation dialog ───────────────────────────────────

    deletingPost?.let { post ->
        AlertDialog(
            onDismissRequest = { deletingPost = null },
            confirmButton = {
                TextButton(onClick = {
                    onDelete(post)
                    deletingPost = null
                }) {
                    // Confirming calls onDelete with the post captured when the dialog opened,
                    // then clears deletingPost, which removes the dialog on the next
                    // recomposition.
                    Text(text = "Delete")
                }
            },
            modifier = Modifier.testTag("admin_posts_delete_dialog"),
            dismissButton = {
                TextButton(onClick = { deletingPost = null }) {
                    // Cancel and an outside dismissal both just clear deletingPost and leave the
                    // post untouched.
                    Text(text = "Cancel")
                }
            },
            title = {
                Text(text = "Delete post")
            },
            text = {
                Text(text = post.body)
            },
        )
    }
}

/**
 * Connects the view model to the stateless content composable.
 */
@Composable
fun AdminPostsScreen(
    adminViewModel: AdminUsersViewModel,
    onBackClick: () -> Unit,
) {
    // With a Unit key, the effect runs once when the screen enters composition and is not repeated
    // on recomposition.
    LaunchedEffect(Unit) {
        adminViewModel.getBanState()
    }

    // The method references below are bound to this same view model instance.
    val detailCallback = adminViewModel
    // The state passed down is whatever getDetailState returns at this composition.
    AdminPostsContent(
        state = adminViewModel.getDetailState(),
        onBackClick = onBackClick,
        onRetry = detailCallback::clearError,
        onDelete = detailCallback::deletePost,
    )
}

/**
 * Shows an icon followed by the count in decimal, so a count of 12 appears as "12".
 */
@Composable
fun StatItem(icon: ImageVector, count: Int) {
    val colors = LocalAppColors.current
    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = colors.secondary,
        )
        Text(
            text = "$count",
            color = colors.secondary,
            fontSize = 12.sp,
        )
    }
}
