/*
 * Renders two small chat-message pieces in Compose: a file attachment row with an icon, the file
 * name and a readable size, and an upload progress row with a spinner and a label. Both read a UI
 * scale factor from LocalUIScalePreference to scale font sizes. Both switch colors on isOwn, so
 * outgoing bubbles use white tones and incoming ones use theme or CalmColors tones. formatFileSize
 * turns a byte count into B, KB or MB text for the file row.
 */
package com.midedor.app.ui.chat.bubble

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.midedor.app.ui.theme.CalmSpeechTheme
import com.midedor.app.ui.theme.LocalUIScalePreference
import com.midedor.designsystem.CalmColors

// ── File bubble ────────────────────────────────────────────────────────────────

/** Файловое сообщение. */
@Composable
fun FileBubbleContent(
    fileName: String,
    fileSize: Long,
    isOwn: Boolean,
) {
    // The factor multiplies the base sp font sizes, so a factor of 1.2 turns the 14sp file name
    // into 16.8sp.
    val s = LocalUIScalePreference.current.value.factor
    val c = CalmSpeechTheme.colors

    // A size of zero or less shows the "Документ" label instead of a misleading "0 B".
    val fileSizeText = if (fileSize > 0) formatFileSize(fileSize) else "Документ"

    Row(
        modifier = Modifier
            .widthIn(min = 200.dp)
            .padding(4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Иконка файла
        Box(
            modifier = Modifier
                .size(42.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(
                    if (isOwn) Color.White.copy(alpha = 0.2f)
                    else CalmColors.PrimaryAlpha08,
                ),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.InsertDriveFile,
                contentDescription = "File",
                modifier = Modifier.size(24.dp),
                tint = if (isOwn) Color.White else c.primary,
            )
        }

        // A weight with fill=false lets the column shrink, so a long name ellipsizes instead of
        // pushing the row wider than its parent, while a short name does not stretch.
        Column(modifier = Modifier.weight(1f, fill = false)) {
            Text(
                text = fileName,
                color = if (isOwn) Color.White else c.textPrimary,
                fontSize = (14 * s).sp,
                fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )

            Text(
                text = fileSizeText,
                color = if (isOwn) Color.White.copy(alpha = 0.6f)
                else c.textSecondary,
                fontSize = (12 * s).sp,
            )
        }
    }
}

// ── Upload progress row ────────────────────────────────────────────────────────

/**
 * Строка прогресса загрузки.
 *
 * @param progress 0..1 — прогресс загрузки; ≤0 показывает indeterminate.
 * @param stage    текстовая фаза; если null — отображаем проценты.
 * @param isOwn    цвет на исходящих белый, на входящих primary.
 */
@Composable
fun UploadProgressRow(
    progress: Float,
    stage: String?,
    isOwn: Boolean,
) {
    val s = LocalUIScalePreference.current.value.factor
    val labelColor = if (isOwn) Color.White.copy(alpha = 0.75f) else CalmColors.TextSecondary
    val indicatorColor = if (isOwn) Color.White else CalmColors.Primary
    val trackColor = if (isOwn) Color.White.copy(alpha = 0.25f) else
        CalmColors.Primary.copy(alpha = 0.20f)

    // Progress is clamped before scaling and truncated by toInt: 1.5 gives 100 and 0.347 gives 34.
    val pct = (progress.coerceIn(0f, 1f) * 100).toInt()
    // A non-null stage always wins. Otherwise a positive percentage is shown, and a value that
    // truncates to 0 (for example 0.004) shows the plain ellipsis label.
    val label = stage ?: if (pct > 0) "Загрузка $pct%" else "Загрузка…"

    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Zero or negative progress shows the spinning indeterminate indicator. Positive values
        // draw a determinate arc clamped to at most 1.
        if (progress <= 0f) {
            // Indeterminate
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = indicatorColor,
                strokeWidth = 2.dp,
                trackColor = trackColor,
            )
        } else {
            CircularProgressIndicator(
                progress = { progress.coerceIn(0f, 1f) },
                modifier = Modifier.size(18.dp),
                color = indicatorColor,
                strokeWidth = 2.dp,
                trackColor = trackColor,
            )
        }
        Text(
            text = label,
            color = labelColor,
            fontSize = (12 * s).sp,
        )
    }
}

/**
 * Uses 1024-based units. KB values are truncated by integer division, so 1536 bytes gives "1 KB".
 * MB keeps one decimal, so 1572864 bytes gives "1.5 MB", formatted with the default locale's
 * decimal separator. Negative input falls into the first branch, for example "-5 B".
 */
fun formatFileSize(bytes: Long): String = when {
    bytes < 1024 -> "$bytes B"
    bytes < 1024 * 1024 -> "${bytes / 1024} KB"
    else -> "%.1f MB".format(bytes / (1024.0 * 1024.0))
}
