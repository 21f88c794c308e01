/*
 * Draws the cards of the chat list: DmChannelCard for each channel, and two fixed WriteCard
 * variants that open direct dialogs. All of them share the private DmAvatar, which stacks an
 * optional network photo over a gradient and a letter, and they share the 50dp avatar size and
 * 14dp inner padding. The composables keep no state of their own. Muted, loading and unread
 * status, along with the click handlers, all come in as parameters from the caller.
 */
package com.midedor.app.ui.chat

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.midedor.app.ui.feed.formatTimeAgo
import com.midedor.app.ui.theme.CalmSpeechTheme
import com.midedor.designsystem.CalmColors
import com.midedor.designsystem.ShapeTokens
import com.midedor.shared.domain.model.Channel

/**
 * Card of a channel in the chat list: avatar (the counterparty's photo when the channel has one)
 * with a status dot, name, muted mark and last-message time, the preview with its sender, the
 * unread badge, then the online and member labels. A long press calls [onLongPress].
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun DmChannelCard(
    channel: Channel,
    isDm: Boolean,
    isMuted: Boolean,
    onClick: () -> Unit,
    onLongPress: () -> Unit,
) {
    val colors = CalmSpeechTheme.colors
    val lastMessage = channel.lastMessage
    // Markdown is stripped before the cut, so markup does not count toward the 50 characters.
    val preview = if (lastMessage != null) {
        // When content is null, a fixed dialog label is used. A message that renders to 120
        // characters of plain text shows its first 50, and the one-line Text below can shorten
        // those further with an ellipsis.
        lastMessage.content?.let { MarkdownRenderer.render(it).text.take(50) } ?: "Личный диалог"
    } else {
        "Личный диалог с врачом"
    }
    // The clip comes before the background and the click, so both the fill and the press ripple
    // follow the card shape. The last padding sits inside the clickable area, so the card's 14dp
    // inner margin reacts to taps, while the outer 16dp/4dp padding does not.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp)
            .clip(ShapeTokens.Card)
            .background(colors.surface)
            .combinedClickable(onClick = onClick, onLongClick = onLongPress)
            .testTag("dm_channel_card_${channel.id}")
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The dot aligned to BottomEnd and offset 2dp overhangs the avatar's corner, with a
        // surface-coloured ring around it.
        Box(Modifier.size(50.dp)) {
            // The letter falls back from the channel's emoji, to the upper-cased first character
            // of the name, to a question mark when the name is empty. DMs get a circle; other
            // channels get the channel-avatar shape.
            DmAvatar(
                letter = channel.avatarEmoji ?: channel.name.firstOrNull()?.uppercase() ?: "?",
                gradient = listOf(CalmColors.Primary, CalmColors.Secondary),
                isCircle = isDm,
                imageUrl = channel.dmCounterpartyAvatarUrl,
                description = channel.name,
            )
            // The clip, surface background, 2.5dp padding and second clip together make a 9dp
            // success-coloured disc inside a 14dp surface ring.
            Box(
                Modifier
                    .size(14.dp)
                    .align(Alignment.BottomEnd)
                    .offset(2.dp, 2.dp)
                    .clip(CircleShape)
                    .background(colors.surface)
                    .padding(2.5.dp)
                    .clip(CircleShape)
                    .background(colors.success)
            )
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The name and muted mark take the width the time leaves.
                Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                    // weight with fill = false lets a short name take only its own width, so the
                    // muted icon sits right after it. A long name shrinks and ellipsizes rather
                    // than pushing the icon out.
                    Text(
                        channel.name,
                        modifier = Modifier.weight(1f, fill = false),
                        color = colors.textPrimary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    if (isMuted) {
                        Spacer(Modifier.width(4.dp))
                        Icon(
                            Icons.Filled.NotificationsOff,
                            contentDescription = "Уведомления отключены",
                            modifier = Modifier.size(14.dp),
                            tint = colors.textSecondary,
                        )
                    }
                }
                // With no last message no time is shown.
                if (lastMessage != null) {
                    // The time text stays on one line outside the weighted row, so it always keeps
                    // its full width and the name gives way instead.
                    Text(formatTimeAgo(lastMessage.createdAt), color = colors.textSecondary, fontSize = 12.sp, maxLines = 1)
                }
            }
            Spacer(Modifier.height(2.dp))
            Row {
                // The sender goes before the preview, as "Вера: текст".
                val sender = lastMessage?.senderName?.takeIf { it.isNotBlank() }
                // A blank sender name counts as absent, so no lone ": " prefix appears. The sender
                // text has no weight, so a long name can take width from the preview.
                if (sender != null) {
                    Text("$sender: ", color = colors.textSecondary, fontSize = 13.sp, maxLines = 1)
                }
                Text(
                    preview,
                    color = colors.textSecondary,
                    fontSize = 13.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
            Spacer(Modifier.height(6.dp))
            // The online label shows only for a count above zero; the member label always shows.
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                if (channel.onlineCount > 0) ChannelLabel("${channel.onlineCount} онлайн", emphasized = true)
                ChannelLabel("${channel.memberCount} участников", emphasized = false)
            }
        }
        // The badge shows only for a positive count and prints the full number with no cap. A
        // muted channel gets the secondary text colour instead of the primary one.
        if (channel.unreadCount > 0) {
            Box(
                modifier = Modifier
                    .clip(CircleShape)
                    .background(if (isMuted) colors.textSecondary else colors.primary)
                    .padding(horizontal = 6.dp, vertical = 2.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = channel.unreadCount.toString(),
                    color = Color.White,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

/** Button card that opens (or creates) the direct dialog with the doctor. */
@Composable
fun WriteToAnnaButton(
    isLoading: Boolean,
    onClick: () -> Unit,
) {
    // This uses the same gradient as the channel avatars, with a fixed letter. The test tag lets
    // UI tests find this card.
    WriteCard(
        letter = "В",
        gradient = listOf(CalmColors.Primary, CalmColors.Secondary),
        title = "Написать Вере",
        subtitle = "Личный диалог с врачом",
        isLoading = isLoading,
        tag = "write_to_anna_button",
        onClick = onClick,
    )
}

/** Button card that opens (or creates) the direct dialog with support. */
@Composable
fun WriteToMidedorButton(
    isLoading: Boolean,
    subtitle: String?,
    onClick: () -> Unit,
) {
    // A null subtitle falls back to the fixed support label.
    WriteCard(
        letter = "О",
        gradient = listOf(CalmColors.AccentWarm, Color(0xFFD4956A)),
        title = "Написать Ольге",
        subtitle = subtitle ?: "Поддержка",
        isLoading = isLoading,
        tag = "write_to_midedor_button",
        onClick = onClick,
    )
}

/** While loading, a spinner shows at the end and taps are ignored. */
@Composable
private fun WriteCard(
    letter: String,
    gradient: List<Color>,
    title: String,
    subtitle: String,
    isLoading: Boolean,
    tag: String,
    onClick: () -> Unit,
) {
    val colors = CalmSpeechTheme.colors
    // The modifier order matches DmChannelCard, so the write cards line up with the channel cards
    // in the same list.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp)
            .clip(ShapeTokens.Card)
            .background(colors.surface)
            .clickable(enabled = !isLoading, onClick = onClick)
            .testTag(tag)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        DmAvatar(letter = letter, gradient = gradient, isCircle = true)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            // The title uses the primary colour rather than textPrimary, which sets these cards
            // apart from channel cards.
            Text(title, color = colors.primary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(2.dp))
            Text(
                subtitle,
                color = colors.textSecondary,
                fontSize = 13.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        // The spinner takes space only while loading, so the subtitle column gains that width back
        // once loading ends.
        if (isLoading) {
            CircularProgressIndicator(Modifier.size(20.dp), color = colors.primary, strokeWidth = 2.dp)
        }
    }
}

/** The photo at [imageUrl], when given, covers the gradient and letter once it loads. */
@Composable
private fun DmAvatar(letter: String, gradient: List<Color>, isCircle: Boolean, imageUrl: String? = null, description: String? = null) {
    // The clip is applied before the gradient, so the background and any photo drawn inside both
    // take the circle or channel shape.
    Box(
        modifier = Modifier
            .size(50.dp)
            .clip(if (isCircle) CircleShape else ShapeTokens.ChannelAvatar)
            .background(Brush.linearGradient(gradient)),
        contentAlignment = Alignment.Center,
    ) {
        // The letter is drawn first and stays visible while the image loads or if it fails,
        // because AsyncImage here has no placeholder or error painter.
        Text(letter, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        if (imageUrl != null) {
            // Crop scaling fills the whole 50dp square, so a non-square photo is cut rather than
            // letterboxed. The parent's clip then shapes it.
            AsyncImage(model = imageUrl, contentDescription = description, modifier = Modifier.size(50.dp), contentScale = ContentScale.Crop)
        }
    }
}

/**
 * A pill-shaped label. The emphasized form uses the primary colour on a faint primary background;
 * the plain form uses secondary text on the screen background colour against the card surface.
 */
@Composable
private fun ChannelLabel(text: String, emphasized: Boolean) {
    val colors = CalmSpeechTheme.colors
    Text(
        text,
        modifier = Modifier
            .clip(CircleShape)
            .background(if (emphasized) CalmColors.PrimaryAlpha08 else colors.background)
            .padding(horizontal = 8.dp, vertical = 2.dp),
        color = if (emphasized) colors.primary else colors.textSecondary,
        fontSize = 11.sp,
    )
}
