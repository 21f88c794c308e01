/*
 * Holds the small bars around the chat input: a reply preview, an edit preview, a mention
 * suggestion list, and a banner shown in place of the input when writing is locked. Each bar keeps
 * no state; it renders what it is given and sends dismissals or selections back through callbacks,
 * so the caller decides when each one appears. The reply and edit bars share one layout: a colored
 * stripe, two single-line texts and a close button. They differ in stripe color, title and an
 * optional thumbnail.
 */
package com.midedor.app.ui.chat.components

import androidx.compose.foundation.BorderStroke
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
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.midedor.app.ui.theme.CalmSpeechTheme
import com.midedor.app.viewmodel.MentionSuggestion
import com.midedor.designsystem.CalmColors

/** Bar above the input naming the message being answered; a blank media URL shows no thumbnail. */
@Composable
internal fun ReplyPreviewBar(
    replyToName: String,
    replyToText: String,
    replyToMediaUrl: String?,
    onDismiss: () -> Unit,
) {
    val colors = CalmSpeechTheme.colors
    Row(
        modifier = Modifier
            .testTag("reply_preview_bar")
            .fillMaxWidth()
            .background(colors.surface)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A thin 3 × 32 dp stripe in the primary color marks the bar as a reply; the edit bar uses
        // the warm accent here instead.
        Box(
            Modifier
                .width(3.dp)
                .height(32.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(colors.primary)
        )
        Spacer(Modifier.width(10.dp))
        // Weight 1f gives the texts all the width left by the stripe, thumbnail and button. A long
        // quote is then ellipsized instead of pushing the close button off screen.
        Column(Modifier.weight(1f)) {
            Text(replyToName, color = colors.primary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            // One line with an ellipsis keeps the bar at a fixed height, however long the quoted
            // text is.
            Text(
                replyToText,
                color = colors.textSecondary,
                fontSize = 12.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        // Null and whitespace-only URLs both skip the image, so no empty 32 dp box takes up room.
        if (!replyToMediaUrl.isNullOrBlank()) {
            // Crop fills the square thumbnail and cuts off the edges of non-square images.
            AsyncImage(
                model = replyToMediaUrl,
                contentDescription = null,
                modifier = Modifier
                    .padding(start = 8.dp)
                    .size(32.dp)
                    .clip(RoundedCornerShape(4.dp)),
                contentScale = ContentScale.Crop,
            )
        }
        // The button is shrunk to 24 dp so it fits within the bar's height.
        IconButton(onClick = onDismiss, modifier = Modifier.size(24.dp)) {
            Icon(Icons.Filled.Close, contentDescription = "Отменить ответ", tint = colors.textSecondary)
        }
    }
}

/** Bar above the input while a message is being edited. */
@Composable
internal fun EditPreviewBar(
    editText: String,
    onDismiss: () -> Unit,
) {
    val colors = CalmSpeechTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.surface)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The warm accent stripe and title set the edit bar apart from the reply bar, which uses
        // the primary color.
        Box(
            modifier = Modifier
                .width(3.dp)
                .height(32.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(CalmColors.AccentWarm)
        )
        Spacer(Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                "Редактирование сообщения",
                color = CalmColors.AccentWarm,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // editText is only previewed here, on one ellipsized line; the bar cannot change it.
            Text(
                editText,
                color = colors.textSecondary,
                fontSize = 12.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        // onDismiss only reports the tap; leaving edit mode is up to the caller.
        IconButton(onClick = onDismiss, modifier = Modifier.size(24.dp)) {
            Icon(Icons.Filled.Close, contentDescription = "Отменить редактирование", tint = colors.textSecondary)
        }
    }
}

/** List of @-mention candidates shown above the input. */
@Composable
internal fun MentionSuggestionsDropdown(
    suggestions: List<MentionSuggestion>,
    onSelect: (MentionSuggestion) -> Unit,
) {
    val colors = CalmSpeechTheme.colors
    // Suggestions sit in a plain Column, not a lazy list, so every row is composed at once. An
    // empty list still draws the bordered surface, with no rows in it.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp),
        shape = RoundedCornerShape(12.dp),
        color = colors.surface,
        shadowElevation = 4.dp,
        border = BorderStroke(1.dp, colors.border),
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            // Each row passes its whole suggestion to onSelect, but only the name is shown,
            // prefixed with @.
            suggestions.forEach { suggestion ->
                Text(
                    text = "@${suggestion.name}",
                    fontSize = 13.sp,
                    color = colors.primary,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onSelect(suggestion) }
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                )
            }
        }
    }
}

/** Shown instead of the input where the user may not write. */
@Composable
internal fun LockedComposerBanner(modifier: Modifier = Modifier) {
    val colors = CalmSpeechTheme.colors
    // The caller's modifier comes first, so its placement and size apply before the fill,
    // background and padding added here.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(colors.surface)
            .padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The content description is null, so screen readers announce only the text beside the
        // icon.
        Icon(Icons.Filled.Lock, contentDescription = null, tint = colors.textSecondary)
        Text(
            text = "Писать Вере сейчас нельзя. Эту функцию открывает администратор.",
            color = colors.textSecondary,
            fontSize = 13.sp,
        )
    }
}
