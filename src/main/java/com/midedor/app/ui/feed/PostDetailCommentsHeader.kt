/*
 * Draws a fixed section heading in the primary text color at 14 sp semibold, then a vertical gap;
 * as a LazyItemScope extension it can only be called from inside a lazy list item.
 */
package com.midedor.app.ui.feed

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.midedor.designsystem.CalmSpeechColors

@Composable
fun LazyItemScope.PostDetailCommentsHeader(colors: CalmSpeechColors) {
    Text(
        "Комментарии",
        color = colors.textPrimary,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold
    )
    Spacer(Modifier.height(14.dp))
}
