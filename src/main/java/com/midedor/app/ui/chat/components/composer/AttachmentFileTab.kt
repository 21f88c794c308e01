/*
 * Renders the file tab of the attachment composer: a row for picking a document and a row for
 * recording a video circle, then a divider and a recent-files section. It keeps no state of its
 * own. Each row hands its click straight to the callback the caller passed in. Colors come from
 * the given palette, except the video row, which uses the fixed Voice color.
 */
package com.midedor.app.ui.chat.components.composer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.midedor.designsystem.CalmColors
import com.midedor.designsystem.CalmSpeechColors

@Composable
internal fun AttachmentFileTab(
    colors: CalmSpeechColors,
    onPickFile: () -> Unit,
    onRecordVideoCircle: () -> Unit,
) {
    // The fixed 280dp height gives the weighted Box at the bottom a bounded space to fill.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(280.dp)
            .padding(vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The icon tile is the same color as the tint at 8% alpha, so the icon stands out on a
        // faint background.
        AttachmentFileRow(
            colors = colors,
            icon = Icons.Default.AttachFile,
            iconBg = colors.primary.copy(alpha = 0.08f),
            iconTint = colors.primary,
            title = "Документы",
            subtitle = "PDF, Word, Excel и другие файлы",
            onClick = onPickFile,
        )
        AttachmentFileRow(
            colors = colors,
            icon = Icons.Default.Videocam,
            iconBg = CalmColors.Voice.copy(alpha = 0.08f),
            iconTint = CalmColors.Voice,
            title = "Видео-кружочек",
            subtitle = "Запись на месте",
            onClick = onRecordVideoCircle,
        )
        HorizontalDivider(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            thickness = 1.dp,
            color = colors.border,
        )
        // Недавние файлы — заглушка
        Text(
            "Недавние файлы",
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            color = colors.textSecondary,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 0.5.sp,
        )
        // weight(1f) takes the height left over after the rows, divider and heading, so the
        // empty-state text sits centered in the rest of the 280dp.
        Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
            Text("Нет недавних файлов", color = colors.textSecondary.copy(alpha = 0.6f), fontSize = 13.sp)
        }
    }
}
