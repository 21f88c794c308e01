/*
 * Renders a single horizontal row of quick-reaction emojis followed by a down-arrow icon. Tapping
 * an emoji passes that emoji string to onSelect, while tapping the arrow sets the caller-owned
 * expanded state to true. The row only ever writes true to that state, so whoever holds it decides
 * what opening shows and when it resets.
 */
package com.midedor.app.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.midedor.designsystem.CalmSpeechColors

/**
 * The expanded state is passed in rather than created here so the caller can observe the change,
 * and colors is read only for the arrow's tint.
 */
@Composable
private fun ReactionPickerRow(
    colors: CalmSpeechColors,
    onSelect: (String) -> Unit,
    expanded: MutableState<Boolean>,
) {
    // Items appear in QUICK_EMOJIS order with the arrow always last, spaced 2 dp apart.
    Row(
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each test tag embeds the emoji, so duplicate entries in QUICK_EMOJIS would share a
        // tag. Clipping before clickable keeps the ripple circular, and the padding after it lies
        // inside the touch area.
        QUICK_EMOJIS.forEach { emoji ->
            Text(
                text = emoji,
                fontSize = 26.sp,
                modifier = Modifier
                    .testTag("reaction_picker_emoji_$emoji")
                    .clip(CircleShape)
                    .clickable { onSelect(emoji) }
                    .padding(4.dp),
            )
        }
        // The arrow reuses the emojis' clip, clickable and padding order, and its
        // contentDescription is what accessibility services announce for it.
        Icon(
            imageVector = Icons.Filled.KeyboardArrowDown,
            contentDescription = "Развернуть реакции",
            modifier = Modifier
                .clip(CircleShape)
                .clickable { expanded.value = true }
                .padding(4.dp),
            tint = colors.textSecondary,
        )
    }
}
