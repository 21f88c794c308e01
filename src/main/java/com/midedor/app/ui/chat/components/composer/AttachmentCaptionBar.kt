/*
 * Renders a stateless caption row for chosen attachments, with the parent owning both the caption
 * text and the selection count. Edits go back through onCaptionChange and taps through onSend, and
 * the row simply redraws from the new parameters. The count drives every visual state: zero or
 * below locks the input, and above one adds a numeric badge to the button.
 */
package com.midedor.app.ui.chat.components.composer

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.midedor.designsystem.CalmColors
import com.midedor.designsystem.CalmSpeechColors

/**
 * Bottom bar with the caption TextField and the send button.
 * Both are disabled while nothing is selected.
 */
@Composable
fun AttachmentCaptionBar(
    colors: CalmSpeechColors,
    caption: String,
    onCaptionChange: (String) -> Unit,
    selectionCount: Int,
    onSend: () -> Unit,
) {
    // A zero or negative count means no selection. The field, placeholder wording, button dimming
    // and click handling all read this one flag, so they always switch together.
    val hasSelection = selectionCount > 0

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // weight(1f) gives the field all the width left after the 36dp button and 8dp gap. It
        // grows to four lines before scrolling. The disabled container color matches the enabled
        // ones, so locking the field keeps its background, and indicator lines are transparent in
        // every state.
        TextField(
            value = caption,
            onValueChange = onCaptionChange,
            modifier = Modifier.weight(1f),
            enabled = hasSelection,
            placeholder = {
                Text(
                    text = if (hasSelection) "Подпись (необязательно)" else "Выберите фото или видео",
                    color = colors.placeholder,
                    fontSize = 14.sp,
                )
            },
            singleLine = false,
            maxLines = 4,
            shape = RoundedCornerShape(20.dp),
            colors = TextFieldDefaults.colors(
                focusedContainerColor = colors.background,
                unfocusedContainerColor = colors.background,
                disabledContainerColor = colors.background,
                cursorColor = colors.primary,
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent,
                disabledIndicatorColor = Color.Transparent,
            ),
        )

        // Send button with selection count badge
        Box(contentAlignment = Alignment.TopEnd) {
            // Dimming to 0.4 alpha is only visual; taps are blocked by clickable(enabled). Because
            // clip comes before background and clickable, both the fill and the press ripple stay
            // inside the circle.
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .alpha(if (hasSelection) 1f else 0.4f)
                    .clip(CircleShape)
                    .background(colors.primary)
                    .clickable(enabled = hasSelection, onClick = onSend),
                contentAlignment = Alignment.Center,
            ) {
                // The button has no text, so contentDescription is what screen readers announce.
                Icon(
                    Icons.AutoMirrored.Filled.Send,
                    contentDescription = "Отправить",
                    modifier = Modifier.size(18.dp),
                    tint = Color.White,
                )
            }

            // A single item shows no badge, only the icon. TopEnd places the badge at the button's
            // top-right corner, and offset(8, -4) shifts it 8dp right and 4dp up. Since offset
            // does not change the measured size, the badge overhangs without widening the row.
            if (selectionCount > 1) {
                Text(
                    text = selectionCount.toString(),
                    modifier = Modifier
                        .offset(x = 8.dp, y = (-4).dp)
                        .clip(CircleShape)
                        .background(CalmColors.AccentWarm)
                        .padding(horizontal = 5.dp, vertical = 1.dp),
                    color = Color.White,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}
