/*
 * Renders a full-width strip that shows the active hashtag filter next to a close icon. The caller
 * owns the filter state, so the banner clears nothing itself and only reports taps through
 * onClear.
 */
package com.midedor.app.ui.chat.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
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
import com.midedor.app.ui.theme.CalmSpeechTheme
import com.midedor.designsystem.CalmColors

/**
 * Strip naming the hashtag the message list is filtered by; the cross calls [onClear].
 */
@Composable
fun ActiveTagBanner(
    tag: String,
    onClear: () -> Unit,
) {
    // Theme colors are read once and shared by the label color and the icon tint.
    val colors = CalmSpeechTheme.colors
    // The test tag lets UI tests find the strip whenever a filter is active.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(CalmColors.PrimaryAlpha08)
            .padding(horizontal = 16.dp, vertical = 6.dp)
            .testTag("active_tag_banner"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives the label all the width the icon leaves free, which keeps the cross at
        // the right edge.
        Text(
            text = "#$tag",
            modifier = Modifier.weight(1f),
            color = colors.primary,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // Clipping to a circle before clickable keeps the ripple inside the round 18 dp icon.
        Icon(
            Icons.Filled.Close,
            contentDescription = "Сбросить фильтр",
            modifier = Modifier
                .size(18.dp)
                .clip(CircleShape)
                .clickable(onClick = onClear),
            tint = colors.primary,
        )
    }
}
