/*
 * Renders a post feed from FeedViewModel state, with a header holding a search toggle and a sort
 * menu, an animated search bar, and one of four bodies chosen by access, loading and error state.
 * Each user action goes to FeedViewModel or to onPostClick, and the screen redraws from the next
 * uiState. AuthViewModel is optional. It decides whether the feed is blocked, which posts offer
 * delete and whether cards get admin controls, and its profile is refreshed each time the screen
 * resumes. Posts become PostUiModel through toUiModel, whose relative time label comes from
 * formatTimeAgo.
 */
package com.midedor.app.ui.feed

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.midedor.app.monitoring.BreadcrumbOnLaunch
import com.midedor.app.ui.components.EmptyState
import com.midedor.app.ui.theme.CalmSpeechTheme
import com.midedor.designsystem.dmSerifDisplay
import com.midedor.app.viewmodel.AuthViewModel
import com.midedor.app.viewmodel.FeedSortOrder
import com.midedor.app.viewmodel.FeedViewModel
import com.midedor.designsystem.CalmColors
import com.midedor.shared.domain.model.Post
import com.midedor.shared.domain.model.UserRole
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/**
 * onPostClick receives a post id, either from a tapped card or a fixed id from the hero card.
 * Without an authViewModel the user counts as logged out: the feed is never blocked, no post
 * counts as owned and admin controls stay off.
 */
@Composable
fun FeedScreen(
    feedViewModel: FeedViewModel,
    onPostClick: (String) -> Unit,
    authViewModel: AuthViewModel? = null
) {
    BreadcrumbOnLaunch("Feed")
    val colors = CalmSpeechTheme.colors
    val uiState = feedViewModel.uiState

    // Перечитать статус аутентификации при возврате на экран.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on lifecycleOwner so the observer moves if the owner changes and is removed when the
    // screen leaves composition; without onDispose every visit would leave one more observer that
    // refreshes the profile on each resume. LifecycleRegistry replays events up to the current
    // state, so adding the observer while already resumed also triggers one refresh at once.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                authViewModel?.refreshProfileIfAuthenticated()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Проверка доступа к ленте
    val authState = authViewModel?.uiState
    // Comparing with true turns a null auth state, or a missing authViewModel, into false.
    val isLoggedIn = authState?.isLoggedIn == true
    val user = authState?.user
    // Blocked only for a logged-in user whose profile is loaded and has feedAccess false. Example:
    // isLoggedIn true but user still null gives false, so the feed shows until the profile
    // arrives.
    val feedBlocked = isLoggedIn && user != null && !user.feedAccess

    // The filtered list is used only when search is open and the query has a non-space character;
    // an open bar with an empty or blank query shows all posts. Both branches go through
    // sortedPosts, so the chosen sort order applies to search results too.
    val displayPosts = if (uiState.isSearchActive && uiState.searchQuery.isNotBlank()) {
        feedViewModel.sortedPosts(uiState.filteredPosts)
    } else {
        feedViewModel.sortedPosts(uiState.posts)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .testTag("feed_screen_root")
    ) {
        // Header
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "Elena",
                color = colors.textPrimary,
                fontSize = 24.sp,
                fontWeight = FontWeight.Normal,
                fontFamily = dmSerifDisplay
            )
            // Each button highlights itself from view model state: search uses isSearchActive and
            // flips it on tap, the menu button uses isMenuExpanded and calls toggleMenu.
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // Кнопка поиска
                Box(
                    modifier = Modifier
                        .size(36.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(
                            if (uiState.isSearchActive) com.midedor.designsystem.CalmColors.PrimaryAlpha08
                            else colors.surface
                        )
                        .clickable { feedViewModel.setSearchActive(!uiState.isSearchActive) },
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Filled.Search,
                        contentDescription = "Поиск",
                        modifier = Modifier.size(20.dp),
                        tint = if (uiState.isSearchActive) colors.primary else colors.textPrimary
                    )
                }
                // Кнопка меню сортировки
                Box {
                    // Wrapped in a plain Box together with the DropdownMenu so the menu opens
                    // anchored to this button.
                    Box(
                        modifier = Modifier
                            .size(36.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(
                                if (uiState.isMenuExpanded) com.midedor.designsystem.CalmColors.PrimaryAlpha08
                                else colors.surface
                            )
                            .clickable { feedViewModel.toggleMenu() },
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            imageVector = Icons.Filled.MoreVert,
                            contentDescription = "Меню",
                            modifier = Modifier.size(20.dp),
                            tint = if (uiState.isMenuExpanded) colors.primary else colors.textPrimary
                        )
                    }
                    // The menu is fully controlled by uiState.isMenuExpanded; tapping outside only
                    // calls dismissMenu, so it stays open until the view model clears that flag.
                    DropdownMenu(
                        expanded = uiState.isMenuExpanded,
                        onDismissRequest = { feedViewModel.dismissMenu() }
                    ) {
                        // One item per FeedSortOrder value in declaration order; the entry equal
                        // to the current sortOrder is drawn semi-bold in the primary color.
                        FeedSortOrder.entries.forEach { order ->
                            DropdownMenuItem(
                                text = {
                                    Text(
                                        text = order.label,
                                        fontWeight = if (uiState.sortOrder == order) FontWeight.SemiBold else FontWeight.Normal,
                                        color = if (uiState.sortOrder == order) colors.primary else colors.textPrimary
                                    )
                                },
                                onClick = { feedViewModel.setSortOrder(order) }
                            )
                        }
                    }
                }
            }
        }

        // Поисковая строка (анимация появляется/скрывается)
        AnimatedVisibility(
            visible = uiState.isSearchActive,
            enter = expandVertically() + fadeIn(),
            exit = shrinkVertically() + fadeOut()
        ) {
            // resultCount is null while the query is blank, which hides the count line; otherwise
            // it is the size of filteredPosts. Clearing simply sends an empty query through the
            // same update path as typing.
            FeedSearchBar(
                query = uiState.searchQuery,
                onQueryChange = { feedViewModel.updateSearchQuery(it) },
                onClear = { feedViewModel.updateSearchQuery("") },
                resultCount = if (uiState.searchQuery.isNotBlank()) uiState.filteredPosts.size else null
            )
        }

        // Branch order matters: a blocked feed wins over everything, and the loading and error
        // screens show only while posts is empty, so a failed refresh or a load in progress over
        // existing posts keeps the list on screen.
        if (feedBlocked) {
            EmptyState(
                icon = Icons.Filled.Lock,
                title = "Лента недоступна",
                subtitle = "Свяжитесь с администратором"
            )
        } else if (uiState.isLoading && uiState.posts.isEmpty()) {
            // Three FeedLoadingItem placeholders stand in for the first page, using the same
            // padding and spacing as the real list.
            LazyColumn(
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                items(3) { FeedLoadingItem() }
            }
        } else if (uiState.error != null && uiState.posts.isEmpty()) {
            // Reached only with no posts loaded and a non-null error, whose message becomes the
            // subtitle.
            EmptyState(
                icon = Icons.Filled.Warning,
                title = "Не удалось загрузить ленту",
                subtitle = uiState.error ?: "Попробуйте позже",

            )
        } else {
            // Pulling calls refresh; the indicator follows uiState.isRefreshing, so it stays
            // visible until the view model resets that flag.
            PullToRefreshBox(
                isRefreshing = uiState.isRefreshing,
                onRefresh = { feedViewModel.refresh() },
                modifier = Modifier.fillMaxSize(),
                state = rememberPullToRefreshState()
            ) {
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .testTag("feed_posts_list"),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Методика — только без активного поиска
                    if (!uiState.isSearchActive || uiState.searchQuery.isBlank()) {
                        // The hero card leads the list whenever results are not filtered and
                        // always opens the same hard-coded post id, independent of the loaded
                        // posts.
                        item {
                            MethodologyHeroCard(onClick = {
                                onPostClick("e0000000-0000-0000-0000-000000000001")
                            })
                        }
                    }

                    // Keyed by id so each item's state follows its post when the sort order
                    // changes; LazyColumn throws if two posts in displayPosts share an id.
                    items(
                        displayPosts,
                        key = { it.id }
                    ) { post ->
                        val ownedByCurrentUser =
                            user != null &&
                                post.authorId != null &&
                                post.authorId == user.id
                        // Delete is offered only when the post has an authorId equal to the
                        // current user's id, so posts without authorId never show it. isAdmin is
                        // derived from the user's role for every card, and onPinToggle passes on
                        // whatever value PostCard hands back.
                        PostCard(
                            post = post.toUiModel(),
                            onLikeClick = { feedViewModel.likePost(post.id) },
                            isAdmin = user?.role == UserRole.ADMIN,
                            isPinned = post.pinned,
                            onPinToggle = { feedViewModel.togglePin(it) },
                            showDelete = ownedByCurrentUser,
                            onDelete = {
                                feedViewModel.deletePost(post.id)
                            },
                            onClick = { onPostClick(post.id) }
                        )
                    }

                    // Load more
                    if (uiState.hasMore && !uiState.isSearchActive) {
                        // Added only while hasMore is true and search is closed, so paging stops
                        // while the bar is open even with a blank query, and the spinner
                        // disappears once the view model reports no more pages.
                        item {
                            // This effect runs each time the item enters composition, which
                            // happens when the list scrolls to the end. Scrolling away and back
                            // triggers another `loadMore()`. This gives infinite scrolling without
                            // a scroll listener.
                            LaunchedEffect(Unit) {
                                feedViewModel.loadMore()
                            }
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(8.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(24.dp),
                                    strokeWidth = 2.dp,
                                    color = CalmSpeechTheme.colors.primary
                                )
                            }
                        }
                    }

                    // Footer
                    item {
                        // Always the last item, shown under search results as well as under the
                        // full feed.
                        Text(
                            "Посты с пометкой методика содержат авторскую программу. При воспроизведении сохранять авторство.",
                            color = CalmSpeechTheme.colors.textSecondary,
                            fontSize = 11.sp,
                            textAlign = TextAlign.Center,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 8.dp, vertical = 12.dp)
                        )
                    }
                }
            }
        }
    }
}

/**
 * Stateless field: the text lives in the caller's state and each keystroke goes through
 * onQueryChange, so the field shows only the query the view model stores back.
 */
@Composable
private fun FeedSearchBar(
    query: String,
    onQueryChange: (String) -> Unit,
    onClear: () -> Unit,
    resultCount: Int?
) {
    val colors = CalmSpeechTheme.colors
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp)
    ) {
        // Indicator lines are made transparent and replaced by a 2dp border whose 12dp radius
        // matches the field shape, so the outline follows the container's corners.
        TextField(
            value = query,
            onValueChange = onQueryChange,
            modifier = Modifier
                .fillMaxWidth()
                .border(2.dp, colors.border, RoundedCornerShape(12.dp)),
            placeholder = {
                Text(
                    "Поиск по постам...",
                    color = colors.placeholder,
                    fontSize = 14.sp
                )
            },
            leadingIcon = {
                Icon(
                    Icons.Filled.Search,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = colors.textSecondary
                )
            },
            trailingIcon = {
                if (query.isNotEmpty()) {
                    // Shown for any non-empty text, including spaces only, while the count line
                    // below is hidden for such blank queries.
                    IconButton(onClick = onClear) {
                        Icon(
                            Icons.Filled.Close,
                            contentDescription = null,
                            tint = colors.textSecondary
                        )
                    }
                }
            },
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
            colors = TextFieldDefaults.colors(
                focusedContainerColor = colors.surface,
                unfocusedContainerColor = colors.surface,
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent,
                cursorColor = colors.primary,
            )
        )
        // Example: 0 matches shows the nothing-found message, 5 matches shows the found label
        // followed by 5.
        resultCount?.let { count ->
            Text(
                if (count == 0) "Ничего не найдено" else "Найдено: $count",
                color = colors.textSecondary,
                fontSize = 12.sp,
                modifier = Modifier.padding(start = 4.dp, top = 4.dp)
            )
        }
    }
}

// Card: primary-tinted background, glow shadow and ring border.
@Composable
internal fun MethodologyHeroCard(onClick: () -> Unit) {
    // All three accent colors are the theme primary with different alpha values, so the card
    // follows theme changes.
    val colors = CalmSpeechTheme.colors
    // Overlay background (primary at 6%)
    val tintedBg = colors.primary.copy(alpha = 0.06f)
    // Outer glow shadow (primary at 18%)
    val glowColor = colors.primary.copy(alpha = 0.18f)
    // Ring (primary at 55%)
    val ringColor = colors.primary.copy(alpha = 0.55f)

    // Modifier order matters: shadow comes before clip so the glow is drawn outside the rounded
    // bounds instead of being cut off, background and border reuse the same 24dp shape, and
    // clickable comes before padding so the 20dp padding is part of the tap area.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(
                elevation = 14.dp,
                shape = RoundedCornerShape(24.dp),
                ambientColor = glowColor,
                spotColor = glowColor
            )
            .clip(RoundedCornerShape(24.dp))
            .background(tintedBg, RoundedCornerShape(24.dp))
            .border(2.dp, ringColor, RoundedCornerShape(24.dp))
            .clickable(onClick = onClick)
            .padding(20.dp)
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // RoundedCornerShape(50) is a percentage of the size, which gives the pill-shaped
            // badge and the circular arrow button and avatar.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Icon(
                    imageVector = Icons.Filled.PushPin,
                    contentDescription = null,
                    modifier = Modifier.size(13.dp),
                    tint = colors.primary
                )
                // Badge
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(colors.surface.copy(alpha = 0.7f))
                        .border(1.dp, colors.primary.copy(alpha = 0.5f), RoundedCornerShape(50))
                        .padding(horizontal = 12.dp, vertical = 6.dp)
                ) {
                    Text(
                        "АВТОРСКАЯ МЕТОДИКА",
                        color = colors.primary,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                        letterSpacing = 1.2.sp
                    )
                }
            }

            // Title + arrow
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the title all width left over after the spacer and arrow,
                // keeping the arrow at the right edge.
                Text(
                    "О методике",
                    modifier = Modifier.weight(1f),
                    color = colors.textPrimary,
                    fontSize = 26.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = dmSerifDisplay
                )
                Spacer(modifier = Modifier.width(12.dp))
                // The arrow circle has no click handler of its own; taps on it reach the card's
                // clickable.
                Box(
                    modifier = Modifier
                        .size(36.dp)
                        .clip(RoundedCornerShape(50))
                        .background(colors.surface.copy(alpha = 0.7f))
                        .border(1.dp, colors.primary.copy(alpha = 0.5f), RoundedCornerShape(50)),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowForward,
                        contentDescription = "Открыть",
                        modifier = Modifier.size(18.dp),
                        tint = colors.primary
                    )
                }
            }

            // Author
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Avatar — brand gradient.
                Box(
                    modifier = Modifier
                        .size(32.dp)
                        .clip(RoundedCornerShape(50))
                        .background(
                            Brush.linearGradient(
                                colors = listOf(CalmColors.Primary, CalmColors.Secondary)
                            )
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    // Fixed initials drawn in white over a gradient built from CalmColors
                    // constants, not from the theme colors used elsewhere on the card.
                    Text(
                        "ЕС",
                        color = Color.White,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                // The author block is static text, not taken from any Post. The description after
                // it is capped at three lines with an ellipsis, so longer text never makes the
                // card taller.
                Column(verticalArrangement = Arrangement.spacedBy(1.dp)) {
                    Text(
                        "Елена Соколова",
                        color = colors.textPrimary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    Text(
                        "Логопед, 30+ лет практики",
                        color = colors.textSecondary,
                        fontSize = 12.sp
                    )
                }
            }

            // Description
            Text(
                "Авторская программа избавления от заикания, проверенная на тысячах пациентов. Узнайте о подходе и первых шагах.",
                color = colors.textPrimary,
                fontSize = 14.sp,
                lineHeight = 20.sp,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

// ==================== MAPPERS ====================

fun Post.toUiModel(): PostUiModel = PostUiModel(
    id = id,
    authorName = authorName,
    authorAvatarUrl = authorAvatarUrl,
    isDoctor = authorName.equals("Елена", ignoreCase = true),
    title = title,
    body = body,
    mediaUrl = mediaUrls.firstOrNull(),
    likesCount = likesCount,
    commentsCount = commentsCount,
    isLiked = isLiked,
    timeAgo = formatTimeAgo(publishedAt)
)

/**
 * Age is measured against the system clock when this runs, so the label is fixed at the moment
 * toUiModel builds the model.
 */
internal fun formatTimeAgo(instant: Instant): String {
    val now = Clock.System.now()
    val diff = now - instant
    // inWholeHours and inWholeDays truncate toward zero, so 47 hours counts as 1 whole day.
    val hours = diff.inWholeHours
    val days = diff.inWholeDays

    // Hours are checked before days. Examples: 30 minutes gives the just-now label, 5 hours gives
    // 5ч, 30 hours gives yesterday, 50 hours gives 2 дней, and 20 days gives 20 / 7 = 2 нед. A
    // publish time in the future has a negative diff, so hours is below 1 and it also reads as
    // just now.
    return when {
        hours < 1 -> "Только что"
        hours < 24 -> "${hours}ч"
        // Matches 24 to 47 hours; from 48 hours on the count of days is shown instead.
        days == 1L -> "Вчера"
        days < 7 -> "$days дней"
        else -> "${days / 7} нед."
    }
}
