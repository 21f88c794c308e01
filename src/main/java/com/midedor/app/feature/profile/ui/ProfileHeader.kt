/*
 * Renders the profile summary card in Compose: the avatar with an edit button laid over it, the
 * name with an inline edit button, a status line, and one stat showing days since registration.
 * ProfileHeader reads everything from the given User and the theme colors. It holds no state of
 * its own and reports taps only through its two callbacks. ProfileStatItem is the value-over-label
 * cell that fills the stat row. The day count is worked out from the system clock while composing,
 * not stored.
 */
package com.midedor.app.feature.profile.ui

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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.midedor.app.ui.components.Avatar
import com.midedor.app.ui.components.AvatarSize
import com.midedor.app.ui.theme.CalmSpeechTheme
import com.midedor.designsystem.dmSerifDisplay
import com.midedor.designsystem.CalmColors
import com.midedor.shared.domain.model.User

import kotlinx.datetime.Clock

/**
 * Each recomposition re-reads user and recomputes the day count. onEditNameClick defaults to an
 * empty lambda, so the name button is still shown and clickable but does nothing unless the caller
 * passes a handler.
 */
@Composable
fun ProfileHeader(
    user: User,
    onEditAvatarClick: () -> Unit,
    onEditNameClick: () -> Unit = {},
) {
    val colors = CalmSpeechTheme.colors

    // Считаем дни с регистрации. Если createdAt null — показываем 0.
    val daysSinceReg = user.createdAt?.let { ts ->
        val diff = Clock.System.now() - ts
        // Subtracting an Instant from now gives a Duration, and inWholeDays truncates it to whole
        // days, so 36 hours becomes 1. The value is not remembered and nothing here schedules a
        // redraw, so it only changes when the header recomposes.
        diff.inWholeDays
    } ?: 0L

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = colors.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.5.dp),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Avatar + edit button
            Box(contentAlignment = Alignment.TopStart) {
                // The edit Box below is the second child and is aligned BottomEnd inside this Box,
                // so it is drawn over the avatar's lower-right corner.
                Avatar(
                    name = user.name,
                    imageUrl = user.avatarUrl,
                    size = AvatarSize.PROFILE,
                )
                // Edit button at bottom-right
                Box(
                    modifier = Modifier
                        .size(26.dp)
                        .align(Alignment.BottomEnd)
                        .clip(CircleShape)
                        .background(colors.surface)
                        .padding(2.dp)
                        .clip(CircleShape)
                        .background(colors.surface)
                        .clickable(onClick = onEditAvatarClick),
                    contentAlignment = Alignment.Center,
                ) {
                    // In the surrounding modifier chain, the first clip and background fill the
                    // full 26dp circle. The 2dp padding then insets the second clip, so clickable
                    // covers only the inner 22dp circle (26 − 2×2). The outer ring is drawn but
                    // does not take taps.
                    Icon(
                        imageVector = Icons.Filled.Edit,
                        contentDescription = "Изменить аватар",
                        modifier = Modifier.size(12.dp),
                        tint = colors.textSecondary,
                    )
                }
            }

            Spacer(Modifier.height(12.dp))

            // Name + inline edit button
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center,
            ) {
                Text(
                    text = user.name,
                    color = colors.textPrimary,
                    fontSize = 22.sp,
                    fontFamily = dmSerifDisplay,
                    fontWeight = FontWeight.Normal,
                    modifier = Modifier.testTag("profile.displayName"),
                )
                Spacer(Modifier.size(6.dp))
                // This button has no padding before clickable, so its whole 26dp circle is
                // tappable. The testTag comes after clickable and marks the same node, so UI tests
                // can find and click it.
                Box(
                    modifier = Modifier
                        .size(26.dp)
                        .clip(CircleShape)
                        .background(CalmColors.primaryAlpha08)
                        .clickable(onClick = onEditNameClick)
                        .testTag("profile.editName.button"),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Filled.Edit,
                        contentDescription = "Изменить имя",
                        modifier = Modifier.size(13.dp),
                        tint = colors.primary,
                    )
                }
            }

            Spacer(Modifier.height(4.dp))

            // Status text
            val statusText = user.statusText ?: ""
            // When statusText is null it becomes an empty string, and the Text is still composed.
            // The layout between the name and the stats therefore keeps the same order whether or
            // not a status is set.
            Text(
                text = statusText,
                color = colors.textSecondary,
                fontSize = 14.sp,
            )

            Spacer(Modifier.height(12.dp))

            // Статистика: дни с регистрации.
            Row(
                horizontalArrangement = Arrangement.spacedBy(24.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // spacedBy only adds the 24dp gap between children, so with this single item it
                // adds no space. The Long count is turned into plain digits, for example 0 when
                // createdAt is missing.
                ProfileStatItem(value = daysSinceReg.toString(), label = "дней")
            }
        }
    }
}

/**
 * Stacks a bold 18sp value above an 11sp secondary-colored label, both centered with a 2dp gap.
 * Both arrive as ready-made strings, so any formatting happens at the call site.
 */
@Composable
fun ProfileStatItem(value: String, label: String) {
    val colors = CalmSpeechTheme.colors
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            text = value,
            color = colors.textPrimary,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(2.dp))
        Text(
            text = label,
            color = colors.textSecondary,
            fontSize = 11.sp,
        )
    }
}
