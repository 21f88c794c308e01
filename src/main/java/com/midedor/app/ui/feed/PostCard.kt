/*
 * Renders one feed post as a card: a header with avatar, author name and time; an optional title;
 * a body preview with HTML stripped and cut to three lines; an optional media block whose form is
 * picked by detectMediaType; and a footer with likes, comments and read time. A remembered
 * menuExpanded flag links the card to an optional dropdown. The card's onMenu callback opens it,
 * and picking an item or dismissing it closes it. stripHtml is the plain-text reducer used for the
 * body preview.
 */
package com.midedor.app.ui.feed

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.midedor.app.ui.components.Avatar
import com.midedor.app.ui.components.AvatarSize
import com.midedor.app.ui.components.CalmCard
import com.midedor.app.ui.theme.CalmSpeechTheme

/**
 * Универсальная карточка поста.
 */
@Composable
fun PostCard(
    post: PostUiModel,
    onClick: () -> Unit,
    onLikeClick: () -> Unit,
    modifier: Modifier = Modifier,
    isAdmin: Boolean = false,
    isPinned: Boolean = false,
    onPinToggle: ((String) -> Unit)? = null,
    showDelete: Boolean = false,
    onDelete: (() -> Unit)? = null,
) {
    val colors = CalmSpeechTheme.colors
    // The flag is held with remember and no key, so it lasts across recompositions of this card
    // while it stays in composition. It is the only state the card keeps; every other value comes
    // from post and the parameters.
    var menuExpanded by remember { mutableStateOf(false) }
    // A menu item needs both its flag and its callback. For example, isAdmin = true with
    // onPinToggle = null gives no pin item, and showDelete = true with onDelete = null gives no
    // delete item.
    val showPinItem = isAdmin && onPinToggle != null
    val showDeleteItem = showDelete && onDelete != null
    // The Box holds both the card and the DropdownMenu, so the menu is placed against this Box and
    // not against the whole screen.
    Box {
        // onMenu gets a handler only when at least one item will be shown; otherwise null is
        // passed, so there is nothing to open an empty menu.
        CalmCard(
            modifier = modifier
                .fillMaxWidth()
                .testTag("feed_post_card_${post.id}"),
            onClick = onClick,
            onMenu = if (showPinItem || showDeleteItem) ({ menuExpanded = true }) else null,
        ) {
            // Шапка: аватар + имя + время
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Avatar(
                    name = post.authorName,
                    imageUrl = post.authorAvatarUrl,
                    size = AvatarSize.MEDIUM,
                    isDoctor = post.isDoctor,
                )
                Spacer(Modifier.width(10.dp))
                // weight(1f) lets the name and time column take all the width left after the
                // avatar and the 10.dp spacer.
                Column(Modifier.weight(1f)) {
                    Text(
                        post.authorName,
                        color = colors.textPrimary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        post.timeAgo,
                        color = colors.textSecondary,
                        fontSize = 12.sp,
                    )
                }
            }

            Spacer(Modifier.height(10.dp))

            // Заголовок + тело (урезанный текст 3 строки)
            if (post.title != null) {
                // The title and its 6.dp spacer appear only for a non-null title; posts without
                // one start straight with the body.
                Text(
                    post.title,
                    color = colors.textPrimary,
                    style = MaterialTheme.typography.titleLarge,
                )
                Spacer(Modifier.height(6.dp))
            }
            // stripHtml runs on each recomposition of this Text. The cleaned text is capped at
            // three lines and ends with an ellipsis when it is longer.
            Text(
                stripHtml(post.body),
                color = colors.textSecondary,
                style = MaterialTheme.typography.bodyMedium,
                lineHeight = 21.sp,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )

            // A null mediaUrl drops the whole media block, including its 12.dp spacer, so cards
            // without media don't get extra space.
            if (post.mediaUrl != null) {
                Spacer(Modifier.height(12.dp))
                // The media kind comes only from detectMediaType on the URL string; the post
                // itself carries no type field.
                when (detectMediaType(post.mediaUrl)) {
                    // Images are cropped to fill a fixed 180.dp-high, full-width frame. The
                    // accessibility text falls back to "Изображение" when the post has no title.
                    PostMediaType.Image -> AsyncImage(
                        model = post.mediaUrl,
                        contentDescription = post.title ?: "Изображение",
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(180.dp)
                            .clip(RoundedCornerShape(12.dp)),
                        contentScale = ContentScale.Crop,
                    )
                    // For video, the same URL is given to AsyncImage as the frame image. The
                    // translucent border-coloured background is what shows wherever that image
                    // doesn't paint.
                    PostMediaType.Video -> Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(180.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(colors.border.copy(alpha = 0.4f)),
                        contentAlignment = Alignment.Center,
                    ) {
                        AsyncImage(
                            model = post.mediaUrl,
                            contentDescription = null,
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(180.dp),
                            contentScale = ContentScale.Crop,
                        )
                        // RoundedCornerShape(50) rounds each corner by 50 percent, so this 52.dp
                        // square becomes a circle. The dark badge keeps the white play icon
                        // visible over a light frame.
                        Box(
                            modifier = Modifier
                                .size(52.dp)
                                .clip(RoundedCornerShape(50))
                                .background(Color.Black.copy(alpha = 0.45f)),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(
                                imageVector = Icons.Filled.PlayCircle,
                                contentDescription = "Видео",
                                tint = Color.White,
                                modifier = Modifier.size(36.dp),
                            )
                        }
                    }
                    // Audio gets only an icon and a label here; nothing in the card plays the
                    // file.
                    PostMediaType.Audio -> Row(
                        modifier = Modifier.padding(top = 2.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        Icon(
                            imageVector = Icons.Filled.GraphicEq,
                            contentDescription = "Аудио",
                            tint = colors.primary,
                            modifier = Modifier.size(16.dp),
                        )
                        Text(
                            text = "Аудио",
                            color = colors.primary,
                            fontSize = 12.sp,
                        )
                    }
                }
            }

            Spacer(Modifier.height(12.dp))

            // Нижняя строчка: лайк / коммент / чтение-минуты
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Only the like group is clickable, and onLikeClick gets no arguments, so the
                // caller must already know which post it belongs to. The comments group below has
                // no click handler, so a tap there reaches no handler in this Row.
                Row(
                    modifier = Modifier.clickable(onClick = onLikeClick),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                ) {
                    // isLiked changes both the icon shape and the tint. The same
                    // accentWarm/textSecondary choice is applied to the count so the two always
                    // match.
                    Icon(
                        imageVector = if (post.isLiked) Icons.Filled.Favorite
                        else Icons.Filled.FavoriteBorder,
                        contentDescription = "Лайк",
                        tint = if (post.isLiked) colors.accentWarm else colors.textSecondary,
                        modifier = Modifier.size(18.dp),
                    )
                    Text(
                        post.likesCount.toString(),
                        color = if (post.isLiked) colors.accentWarm else colors.textSecondary,
                        fontSize = 13.sp,
                    )
                }

                Spacer(Modifier.width(16.dp))

                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                ) {
                    Icon(
                        imageVector = Icons.Filled.ChatBubbleOutline,
                        contentDescription = "Комментарии",
                        tint = colors.textSecondary,
                        modifier = Modifier.size(18.dp),
                    )
                    Text(
                        post.commentsCount.toString(),
                        color = colors.textSecondary,
                        fontSize = 13.sp,
                    )
                }

                // The weighted spacer takes all free width, which pushes readTime to the right
                // edge. When readTime is null, the right side stays empty.
                Spacer(Modifier.weight(1f))

                if (post.readTime != null) {
                    Text(
                        post.readTime,
                        color = colors.textSecondary,
                        fontSize = 12.sp,
                    )
                }
            }
        }

        // Меню администратора: закрепление / открепление поста
        if (showPinItem || showDeleteItem) {
            // The menu is composed only when it has at least one item. menuExpanded controls
            // whether it is open, and onDismissRequest resets it when the user taps outside.
            DropdownMenu(
                expanded = menuExpanded,
                onDismissRequest = { menuExpanded = false },
            ) {
                // This repeats the showPinItem test so onPinToggle is smart-cast to non-null and
                // can be called. The card never flips isPinned itself; the label changes only when
                // the caller passes a new isPinned after handling onPinToggle(post.id).
                if (onPinToggle != null && isAdmin) DropdownMenuItem(
                    text = {
                        Text(
                            if (isPinned) "Открепить новость" else "Прикрепить новость",
                            color = colors.textPrimary,
                        )
                    },
                    onClick = {
                        menuExpanded = false
                        onPinToggle(post.id)
                    },
                    leadingIcon = {
                        Icon(
                            imageVector = Icons.Filled.PushPin,
                            contentDescription = null,
                            tint = colors.textSecondary,
                        )
                    },
                )
                // Each item closes the menu before calling its callback, so the menu is already
                // closed even if the callback removes this card from the feed.
                if (onDelete != null && showDelete) DropdownMenuItem(
                    text = { Text("Удалить", color = colors.error) },
                    onClick = {
                        menuExpanded = false
                        onDelete()
                    },
                    leadingIcon = {
                        Icon(
                            imageVector = Icons.Filled.Delete,
                            contentDescription = null,
                            tint = colors.error,
                        )
                    },
                )
            }
        }
    }
}

/**
 * Грубое удаление HTML-тегов / entities для preview-показа в карточке.
 */
internal fun stripHtml(input: String): String {
    // Empty input is returned unchanged. &amp; is decoded last, so double-escaped text is decoded
    // only once: "&amp;lt;" holds no "&lt;" before that step and ends as "&lt;", not "<". Entities
    // not in this list are left as written.
    if (input.isEmpty()) return input
    // Tags are removed before entities are decoded, so escaped markup such as "&lt;b&gt;" survives
    // as the literal text "<b>". An unclosed "<" has no matching ">" and is kept. Whitespace is
    // collapsed last, so spaces from &nbsp; and from line breaks merge too:
    // "<p>Hi&nbsp;&nbsp;\nthere</p>" gives "Hi there".
    return input
        .replace(Regex("<[^>]*>"), "")
        .replace("&nbsp;", " ")
        .replace("&lt;", "<")
        .replace("&gt;", ">")
        .replace("&quot;", "\"")
        .replace("&#39;", "'")
        .replace("&amp;", "&")
        .replace(Regex("\\s+"), " ")
        .trim()
}
