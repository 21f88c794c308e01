/*
 * Draws a stateless top bar for a chat screen: a back button, a 40 dp avatar tile with the
 * channel's first letter, the name with a status line, and two 36 dp toggle buttons for search and
 * muting. All state comes in as parameters and each tap is passed out through a callback. The
 * caller must therefore flip isSearchActive and isMuted itself for the buttons to change their
 * look. A 1 dp divider under the row closes the bar.
 */
package com.midedor.app.ui.chat.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.midedor.app.ui.components.BackButton
import com.midedor.app.ui.theme.CalmSpeechTheme
import com.midedor.designsystem.CalmColors

@Composable
fun ChatHeader(
    channelName: String,
    onlineCount: Int,
    onBackClick: () -> Unit,
    isSearchActive: Boolean = false,
    onSearchClick: () -> Unit = {},
    isDirect: Boolean = false,
    isMuted: Boolean = false,
    onMuteClick: () -> Unit = {}
) {
    // These colors come from CalmSpeechTheme and follow the active theme, while the gradient,
    // status dot and status text use fixed CalmColors values.
    val colors = CalmSpeechTheme.colors
    Column {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(colors.surface)
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            BackButton(onBackClick)
            Spacer(Modifier.width(10.dp))

            // The shape tells the two kinds of chat apart: direct dialogs get a circle, channels
            // get a square with 12 dp corners.
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(if (isDirect) CircleShape else RoundedCornerShape(12.dp))
                    .background(Brush.linearGradient(listOf(CalmColors.Primary, CalmColors.Secondary))),
                contentAlignment = Alignment.Center
            ) {
                // firstOrNull keeps an empty channelName from throwing and shows "?" instead. Only
                // the first character is taken, so "Team" shows "T".
                Text(channelName.firstOrNull()?.toString() ?: "?", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }

            Spacer(Modifier.width(10.dp))
            // weight(1f) gives the name column all the width left after the fixed avatar and
            // buttons, which pushes the two buttons to the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(channelName, color = colors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                // Direct dialogs show a fixed label and ignore onlineCount entirely.
                if (isDirect) {
                    Text("Личный диалог", color = colors.textSecondary, fontSize = 12.sp)
                } else {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // A count of zero or below shows the plain label "чат" with no green dot;
                        // a count of 3 shows the dot plus "3 онлайн".
                        if (onlineCount > 0) {
                            Box(modifier = Modifier.size(6.dp).clip(CircleShape).background(CalmColors.Success))
                            Spacer(Modifier.width(4.dp))
                            Text("$onlineCount онлайн", color = CalmColors.Secondary, fontSize = 12.sp)
                        } else {
                            Text("чат", color = CalmColors.Secondary, fontSize = 12.sp)
                        }
                    }
                }
            }

            // The button only reports taps. Its tinted background and primary-colored icon appear
            // only while the caller passes isSearchActive as true.
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(if (isSearchActive) CalmColors.PrimaryAlpha08 else colors.background)
                    .border(1.dp, colors.border, RoundedCornerShape(10.dp))
                    .clickable(onClick = onSearchClick),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    Icons.Filled.Search,
                    contentDescription = "Поиск",
                    modifier = Modifier.size(18.dp),
                    tint = if (isSearchActive) colors.primary else colors.textPrimary
                )
            }

            Spacer(Modifier.width(6.dp))
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(if (isMuted) CalmColors.PrimaryAlpha08 else colors.background)
                    .border(1.dp, colors.border, RoundedCornerShape(10.dp))
                    .clickable(onClick = onMuteClick),
                contentAlignment = Alignment.Center
            ) {
                // The icon and its content description name the action a tap will perform: while
                // muted it shows the crossed-out bell and is announced as turning notifications
                // on.
                Icon(
                    if (isMuted) Icons.Filled.NotificationsOff else Icons.Filled.Notifications,
                    contentDescription = if (isMuted) "Включить уведомления" else "Выключить уведомления",
                    modifier = Modifier.size(18.dp),
                    tint = if (isMuted) colors.primary else colors.textPrimary
                )
            }
        }
        // The divider sits outside the padded Row, so it spans the full width without the 16 dp
        // side padding.
        HorizontalDivider(thickness = 1.dp, color = colors.border)
    }
}
