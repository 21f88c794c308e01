/*
 * A round button that scrolls the chat to its latest message, with an unread-count badge over its
 * top-right corner. The caller supplies the count and the click action, and this composable only
 * draws them. The badge is sized for short text by capping large counts.
 */
package com.midedor.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.midedor.app.ui.theme.CalmSpeechTheme

/**
 * Round "scroll to the latest message" button; a badge shows the unread count when above zero.
 */
@Composable
fun ChatRoomScrollFAB(
    unreadCount: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = CalmSpeechTheme.colors
    // The outer Box carries the caller's modifier and aligns its children to the top end, which is
    // where the badge sits.
    Box(modifier = modifier, contentAlignment = Alignment.TopEnd) {
        // shadow comes before clip so the circle's shadow is drawn outside the clipped area rather
        // than cut off.
        Box(
            modifier = Modifier
                .size(40.dp)
                .shadow(4.dp, CircleShape)
                .clip(CircleShape)
                .background(colors.surface)
                .border(1.dp, colors.border, CircleShape)
                .testTag("chat_scroll_to_bottom")
                .clickable(onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Filled.KeyboardArrowDown,
                contentDescription = "К последним сообщениям",
                modifier = Modifier.size(24.dp),
                tint = colors.primary,
            )
        }
        // Zero and negative counts hide the badge completely.
        if (unreadCount > 0) {
            // 42 shows "42" and 150 shows "99+". The offset moves the pill 4 dp right and 6 dp up,
            // past the button's corner.
            Text(
                text = if (unreadCount > 99) "99+" else unreadCount.toString(),
                modifier = Modifier
                    .offset(x = 4.dp, y = (-6).dp)
                    .clip(CircleShape)
                    .background(colors.primary)
                    .padding(horizontal = 6.dp, vertical = 1.dp),
                color = Color.White,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
