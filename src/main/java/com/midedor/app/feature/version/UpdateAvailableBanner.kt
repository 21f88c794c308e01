/*
 * Renders a one-line strip on the theme's primary colour that tells the user a newer version
 * exists. The caller supplies the version text and two callbacks: the text button runs
 * onOpenPlayStore and the close icon runs onDismiss. The banner keeps no state, so hiding it after
 * dismissal is up to the caller.
 */
package com.midedor.app.feature.version

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.midedor.designsystem.CalmSpeechTheme

/** Dismissable top banner for a soft update: the new version, "Обновить" to the store, and a close icon. */
@Composable
fun UpdateAvailableBanner(
    recommended: String,
    onOpenPlayStore: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .background(CalmSpeechTheme.colors.primary)
            .padding(start = 16.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f lets the message take the free width, so both buttons stay visible at the
        // right edge.
        Text(
            text = "Доступно обновление: версия $recommended",
            color = Color.White,
            fontSize = 14.sp,
            modifier = Modifier.weight(1f),
        )
        TextButton(onClick = onOpenPlayStore) { Text("Обновить", color = Color.White) }
        IconButton(onClick = onDismiss) { UpdateBannerCloseIcon() }
    }
}
