/*
 * Jetpack Compose pieces that draw parts of a chat message bubble: a reaction chip that bounces
 * when its count changes and lists the reacting users on long press, a row of quick emojis for
 * picking a reaction, a forwarded-from header, a link preview card, and a fixed color chosen from
 * a sender's name. The chip, header and preview multiply their base font sizes by the factor read
 * from LocalUIScalePreference, and colors come from CalmSpeechTheme or CalmColors. Taps leave
 * these composables only through the lambdas the caller passes in.
 */
package com.midedor.app.ui.chat.bubble

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.BorderStroke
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Reply
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.midedor.app.ui.chat.QUICK_EMOJIS
import com.midedor.app.ui.chat.ReactionUiModel
import com.midedor.app.ui.theme.CalmSpeechTheme
import com.midedor.app.ui.theme.LocalUIScalePreference
import com.midedor.designsystem.CalmColors

/**
 * Shows one emoji with its count; a tap calls onClick, and a long press opens a popup listing who
 * reacted, but only when the users list is not empty.
 */
@Composable
fun ReactionChip(
    reaction: ReactionUiModel,
    onClick: () -> Unit = {},
) {
    // Each text size is a base size times this factor, so with a factor of 1.2 the emoji is drawn
    // at 16 × 1.2 = 19.2 sp.
    val fontScale = LocalUIScalePreference.current.value.factor
    val colors = CalmSpeechTheme.colors
    // Kept across recompositions; the long press sets it and the popup's dismiss request clears
    // it.
    var showUsersPopup by remember { mutableStateOf(false) }

    // Spring bounce animation when count changes
    var animTrigger by remember { mutableStateOf(false) }
    // Setting the trigger moves the target to 1.25, and the bouncy spring overshoots toward it;
    // finishedListener then clears the trigger, so the target drops back to 1 and the chip springs
    // back, making one bounce.
    val targetScale = if (animTrigger) 1.25f else 1f
    val animatedScale by animateFloatAsState(
        targetValue = targetScale,
        animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessMedium),
        label = "reactionBounce",
        finishedListener = { animTrigger = false },
    )
    // Seeded with the first count, so the first composition does not bounce. For example, when the
    // count goes from 2 to 3 the effect relaunches, sees 3 ≠ 2, stores 3 and fires the trigger.
    var lastCount by remember { mutableStateOf(reaction.count) }
    LaunchedEffect(reaction.count) {
        if (reaction.count != lastCount) {
            lastCount = reaction.count
            animTrigger = true
        }
    }

    Box {
        // graphicsLayer comes before clip and background, so the bounce scales the whole drawn
        // chip without changing its layout size. Own reactions get a tinted background and
        // primary-colored count.
        Row(
            modifier = Modifier
                .testTag("reaction_chip_${reaction.emoji}")
                .graphicsLayer { scaleX = animatedScale; scaleY = animatedScale }
                .clip(RoundedCornerShape(10.dp))
                .background(
                    if (reaction.isOwn) CalmColors.PrimaryAlpha08 else colors.surface,
                )
                .combinedClickable(
                    onClick = onClick,
                    onLongClick = { if (reaction.users.isNotEmpty()) showUsersPopup = true },
                )
                .padding(horizontal = 8.dp, vertical = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(3.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                reaction.emoji,
                fontSize = (16 * fontScale).sp,
            )
            Text(
                "${reaction.count}",
                fontSize = (14 * fontScale).sp,
                fontWeight = FontWeight.Bold,
                color = if (reaction.isOwn) colors.primary else colors.textSecondary,
            )
        }

        // The users check is repeated here, so the popup is not composed if the list has become
        // empty while the flag is still set.
        if (showUsersPopup && reaction.users.isNotEmpty()) {
            // A focusable popup takes input focus, so back presses and taps outside it reach
            // onDismissRequest and close it.
            Popup(
                alignment = Alignment.BottomCenter,
                onDismissRequest = { showUsersPopup = false },
                properties = PopupProperties(focusable = true),
            ) {
                Column(
                    Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .background(colors.surface)
                        .padding(12.dp)
                        .widthIn(min = 120.dp, max = 200.dp),
                ) {
                    Text(
                        "${reaction.emoji} ${reaction.count}",
                        fontSize = (14 * fontScale).sp,
                        fontWeight = FontWeight.SemiBold,
                        color = colors.textPrimary,
                    )
                    Spacer(Modifier.height(6.dp))
                    // One line per user name, in list order, under a header that repeats the emoji
                    // and count.
                    reaction.users.forEach { user ->
                        Text(
                            user,
                            fontSize = (13 * fontScale).sp,
                            color = colors.textSecondary,
                            modifier = Modifier.padding(vertical = 2.dp),
                        )
                    }
                }
            }
        }
    }
}

/**
 * One tappable emoji for each QUICK_EMOJIS entry, and a tap passes that emoji to onEmojiSelected.
 * Unlike the other composables here, its 22 sp size ignores the UI scale factor.
 */
@Composable
fun EmojiPickerPopup(
    onEmojiSelected: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = CalmSpeechTheme.colors
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(24.dp))
            .background(colors.surface)
            .padding(horizontal = 8.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each emoji is clipped to a circle before clickable, so the press ripple is round, and
        // the padding after clickable enlarges the touch target.
        QUICK_EMOJIS.forEach { emoji ->
            Text(
                text = emoji,
                modifier = Modifier
                    .testTag("reaction_picker_emoji_$emoji")
                    .clip(CircleShape)
                    .clickable(onClick = { onEmojiSelected(emoji) })
                    .padding(6.dp),
                fontSize = 22.sp,
            )
        }
    }
}

/**
 * Labels a forwarded message with a fixed Russian prefix followed by the sender name. On an own
 * bubble, the icon and text are white at 60% alpha; otherwise they use the theme's primary color.
 */
@Composable
fun ForwardedHeader(
    from: String,
    isOwn: Boolean,
) {
    val fontScale = LocalUIScalePreference.current.value.factor
    val colors = CalmSpeechTheme.colors
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        Icon(
            Icons.AutoMirrored.Filled.Reply,
            contentDescription = null,
            modifier = Modifier.size(12.dp),
            tint = if (isOwn) Color.White.copy(alpha = 0.6f) else colors.primary,
        )
        Text(
            "Переслано от $from",
            fontSize = (11 * fontScale).sp,
            fontWeight = FontWeight.Medium,
            color = if (isOwn) Color.White.copy(alpha = 0.6f) else colors.primary,
        )
    }
}

/**
 * Card with an optional image band, then the domain, a title of up to two lines and a description
 * of up to three lines.
 */
@Composable
fun LinkPreviewCard(
    url: String,
    title: String?,
    description: String?,
    imageUrl: String?,
    domain: String,
    modifier: Modifier = Modifier,
) {
    val fontScale = LocalUIScalePreference.current.value.factor
    val colors = CalmSpeechTheme.colors
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = colors.surface),
        border = BorderStroke(1.dp, colors.border),
    ) {
        Column {
            // Only whether imageUrl is null matters here: a non-null value reserves a 120 dp band
            // above the text.
            if (imageUrl != null) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(120.dp)
                        .background(CalmColors.Border.copy(alpha = 0.2f)),
                    contentAlignment = Alignment.Center,
                ) {
                    // Placeholder shown instead of the image
                    Text("🖼", fontSize = 28.sp)
                }
            }
            Column(modifier = Modifier.padding(12.dp)) {
                Text(
                    domain,
                    fontSize = (11 * fontScale).sp,
                    fontWeight = FontWeight.Medium,
                    color = colors.primary,
                )
                // The spacer sits inside the null check, so no gap is left when the title is
                // absent.
                if (title != null) {
                    Spacer(Modifier.height(2.dp))
                    Text(
                        title,
                        fontSize = (13 * fontScale).sp,
                        fontWeight = FontWeight.SemiBold,
                        color = colors.textPrimary,
                        lineHeight = (17 * fontScale).sp,
                        maxLines = 2,
                    )
                }
                // The same rule holds for the description: without it the card ends right after
                // the title or domain.
                if (description != null) {
                    Spacer(Modifier.height(2.dp))
                    Text(
                        description,
                        fontSize = (12 * fontScale).sp,
                        color = colors.textSecondary,
                        lineHeight = (16 * fontScale).sp,
                        maxLines = 3,
                    )
                }
            }
        }
    }
}

/**
 * Maps a name to one of four palette colors. Because String.hashCode depends only on the
 * characters, the same name always gets the same color.
 */
fun senderColor(name: String): Color {
    val hash = name.hashCode()
    val colors = listOf(
        CalmColors.Primary,
        CalmColors.AccentWarm,
        CalmColors.Voice,
        CalmColors.Secondary,
    )
    // The mask clears the sign bit, so a negative hash still gives a valid index. For example, a
    // hash of -7 becomes 2147483641, and 2147483641 % 4 = 1 selects AccentWarm.
    return colors[(hash and 0x7FFFFFFF) % colors.size]
}
