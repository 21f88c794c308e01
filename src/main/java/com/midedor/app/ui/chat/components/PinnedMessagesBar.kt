/*
 * Renders a chat strip for pinned messages: a header row with an accent bar, the pinned count, a
 * one-line preview of the first message and an arrow that flips with a remembered expanded flag.
 * Tapping the header only toggles that flag and never dispatches a message id. When the strip is
 * expanded, a height-capped lazy list previews every pinned message; tapping a row passes its id
 * to the callback and then collapses the strip. An empty list returns before any layout is
 * emitted, so neither the strip nor the trailing divider appears.
 */
package com.midedor.app.ui.chat.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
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
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.midedor.app.ui.chat.util.pinnedPreviewText
import com.midedor.app.ui.theme.CalmSpeechTheme
import com.midedor.designsystem.CalmSpeechColors
import com.midedor.shared.domain.model.Message

/**
 * Compact strip showing the first pinned message and the number of pinned messages.
 *
 * Collapsed by default. Tapping the header expands it to list all pinned previews.
 * Tapping a preview dispatches [onTapPinned] with the message id.
 * Nothing is shown when [pinned] is empty.
 */
@Composable
fun PinnedMessagesBar(
    pinned: List<Message>,
    onTapPinned: (String) -> Unit,
) {
    // Theme colors are read once and shared by the accent bar, texts, icon and divider, so all of
    // them follow the active palette.
    val colors: CalmSpeechColors = CalmSpeechTheme.colors
    // This flag is remembered before the empty-list return, so it keeps its value across
    // recompositions even while the pinned list is briefly empty.
    var expanded by remember { mutableStateOf(false) }
    // The first element drives both the header preview and the collapsed tap target. An empty list
    // makes firstOrNull yield null, and the elvis operator then exits the composable.
    val topPinned = pinned.firstOrNull() ?: return

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.surface)
            .border(0.dp, Color.Transparent, RoundedCornerShape(0.dp))
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .testTag("pinned_messages_bar"),
    ) {
        // Header row — always visible
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .fillMaxWidth()
                .testTag("pinned_bar_header")
                .clickable { expanded = !expanded },
        ) {
            // Left accent bar
            Box(
                modifier = Modifier
                    .width(3.dp)
                    .height(32.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(colors.primary),
            )
            Spacer(modifier = Modifier.width(10.dp))

            // weight(1f) gives this text column all the width left after the 3 dp bar, the 10 dp
            // spacer and the 18 dp icon. This keeps the arrow at the right edge and lets the
            // ellipsis cut long previews.
            Column(modifier = Modifier.weight(1f)) {
                // The count covers every pinned message; with three pinned messages it shows 3,
                // although only the first preview is visible below it.
                Text(
                    text = "📌 Закреплено: ${pinned.size}",
                    color = colors.primary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // Show preview of the first pinned message
                Text(
                    text = pinnedPreviewText(topPinned),
                    color = colors.textSecondary,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }

            // The arrow direction and its accessibility description come from the same flag, so
            // the announced action always matches what the next header tap does.
            Icon(
                imageVector = if (expanded) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
                contentDescription = if (expanded) "Свернуть" else "Развернуть",
                tint = colors.textSecondary,
                modifier = Modifier.size(18.dp),
            )
        }

        // Expanded list
        if (expanded) {
            Spacer(modifier = Modifier.height(6.dp))
            // List is capped at 40% of the screen height
            val maxHeight = (LocalConfiguration.current.screenHeightDp * 0.4f).dp
            // The cap is a maximum, not a fixed height. On an 800 dp tall screen the list grows up
            // to 320 dp and scrolls beyond that, while two short rows take only their own height.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = maxHeight),
            ) {
                // Message ids serve as item keys, so they must be unique within pinned, because
                // LazyColumn rejects duplicate keys at runtime. Stable keys also keep each row
                // tied to its message when the list reorders.
                items(pinned, key = { it.id }) { message ->
                    Text(
                        text = pinnedPreviewText(message),
                        color = colors.textSecondary,
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                // The list collapses after the tap so the bar shrinks back to
                                // its header.
                                onTapPinned(message.id)
                                // Clearing the flag recomposes the bar into its collapsed branch,
                                // which removes the lazy list.
                                expanded = false
                            }
                            .padding(vertical = 6.dp),
                    )
                }
            }
        } else {
            // Tappable area for the top pinned message
            Spacer(modifier = Modifier.height(2.dp))
            // In the collapsed branch, this full-width box is the only element that dispatches the
            // first message's id.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onTapPinned(topPinned.id) }
                    .padding(top = 0.dp),
            )
        }
    }

    // Bottom hairline
    HorizontalDivider(color = colors.border)
}
