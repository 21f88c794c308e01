/*
 * Draws a user's profile card with a large avatar and a tappable badge, the name beside a round
 * edit button, the status line and a count of whole days since the account was created.
 * ProfileCard holds no state of its own. It reads colors from LocalAppColors and passes the two
 * click callbacks straight to clickable circles, so the caller decides what a tap does. The day
 * count is computed from the system clock on each composition, so it only moves forward when the
 * card recomposes.
 */
package app.offlinecache.ui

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
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import avatar.AvatarSize
import avatar.UserAvatar
import com.midedor.shared.domain.model.User
import kotlinx.datetime.Clock
import theme.EditButtonBackground
import theme.LocalAppColors
import typography.DisplayFontFamily

@Composable
fun ProfileCard(
    user: User,
    onAvatarClick: () -> Unit,
    onEditNameClick: () -> Unit
) {
    // Reading the composition local subscribes the card to it, so a change to the provided palette
    // recomposes the card.
    val colors = LocalAppColors.current

    // Whole days since the account was created, 0 when the date is unknown
    val daysSinceRegistration = user.createdAt?.let { createdAt ->
        (Clock.System.now() - createdAt).inWholeDays
    } ?: 0L

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = colors.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.5.dp)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Box draws its children in order, so the badge declared second sits over the
            // bottom-right corner of the avatar.
            Box {
                UserAvatar(
                    name = user.name,
                    avatarUrl = user.avatarUrl,
                    size = AvatarSize.Large,
                    isOnline = false
                )
                // Badge over the avatar that opens the avatar picker
                Box(
                    modifier = Modifier
                        .size(26.dp)
                        .align(Alignment.BottomEnd)
                        .clip(CircleShape)
                        .background(colors.surface)
                        .padding(2.dp)
                        .clip(CircleShape)
                        .background(colors.surface)
                        .clickable(onClick = onAvatarClick),
                    contentAlignment = Alignment.Center
                ) {
                    // A 12dp icon sits inside the 22dp inner circle left by the 2dp padding of the
                    // 26dp badge. The clickable comes after that padding, so only the inner circle
                    // takes taps.
                    Icon(
                        imageVector = k7.h_2.A(),
                        contentDescription = "Изменить аватар",
                        modifier = Modifier.size(12.dp),
                        tint = colors.textSecondary
                    )
                }
            }

            Spacer(modifier = Modifier.height(12.dp))

            Row(
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = user.name,
                    modifier = Modifier.testTag("profile.displayName"),
                    color = colors.textPrimary,
                    fontSize = 22.sp,
                    fontWeight = U0.k_2.q,
                    fontFamily = DisplayFontFamily
                )
                Spacer(modifier = Modifier.size(6.dp))
                // Unlike the avatar badge, this 26dp circle has no padding before clickable, so
                // the whole circle takes taps. The test tag marks it for UI tests.
                Box(
                    modifier = Modifier
                        .size(26.dp)
                        .clip(CircleShape)
                        .background(EditButtonBackground)
                        .clickable(onClick = onEditNameClick)
                        .testTag("profile.editName.button"),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = k7.h_2.A(),
                        contentDescription = "Изменить имя",
                        modifier = Modifier.size(13.dp),
                        tint = colors.primary
                    )
                }
            }

            Spacer(modifier = Modifier.height(4.dp))

            // A null status is shown as an empty Text, which is still laid out, so the spacing
            // below stays the same with or without a status.
            Text(
                text = user.statusText ?: "",
                color = colors.textSecondary,
                fontSize = 14.sp
            )

            Spacer(modifier = Modifier.height(12.dp))

            // spacedBy puts 24dp only between items, so with the single StatItem it adds no gap.
            Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
                // Shows the whole-day count. An account made 3 days and 20 hours ago shows 3, and
                // one made 23 hours ago shows 0, as does a user with no createdAt.
                StatItem(value = daysSinceRegistration.toString())
            }
        }
    }
}

/**
 * Draws the given value in 18sp above the fixed small label "дней", centered in a column. The
 * caller formats the value.
 */
@Composable
fun StatItem(value: String) {
    val colors = LocalAppColors.current

    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            text = value,
            color = colors.textPrimary,
            fontSize = 18.sp,
            fontWeight = U0.k_2.t
        )
        Spacer(modifier = Modifier.height(2.dp))
        Text(
            text = "дней",
            color = colors.textSecondary,
            fontSize = 11.sp
        )
    }
}
