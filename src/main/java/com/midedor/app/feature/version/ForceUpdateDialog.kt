/*
 * Shows an update prompt that the user cannot dismiss: back presses and taps outside are turned
 * off, and the dismiss callback does nothing. The only action is the single button, which calls
 * onOpenPlayStore. The dialog keeps no state. The caller decides when it is shown and what opening
 * the store does, and it stays on screen for as long as the caller keeps it in composition.
 */
package com.midedor.app.feature.version

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.midedor.app.ui.components.CalmButton
import com.midedor.app.ui.theme.CalmSpeechTheme
import com.midedor.designsystem.ShapeTokens

/**
 * Блокирующий диалог обновления. [dismissOnBackPress] и [dismissOnClickOutside] = false — диалог нельзя
 * закрыть без обновления. Единственное действие — перейти в Play Store.
 */
@Composable
fun ForceUpdateDialog(
    recommended: String,
    onOpenPlayStore: () -> Unit,
) {
    val colors = CalmSpeechTheme.colors
    // The empty onDismissRequest ignores any dismiss request that still reaches the dialog, so
    // only the caller can remove it.
    Dialog(
        onDismissRequest = {},
        properties =
            DialogProperties(
                dismissOnBackPress = false,
                dismissOnClickOutside = false,
                usePlatformDefaultWidth = true,
            ),
    ) {
        // The card fills the dialog's width, which usePlatformDefaultWidth = true limits to the
        // platform's standard dialog width.
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = ShapeTokens.card,
            colors =
                CardDefaults.cardColors(
                    containerColor = colors.surface,
                ),
            elevation =
                CardDefaults.cardElevation(
                    defaultElevation = 8.dp,
                ),
        ) {
            Column(modifier = Modifier.padding(24.dp)) {
                Text(
                    text = "Требуется обновление",
                    color = colors.textPrimary,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(12.dp))
                Text(
                    text =
                        "Установлена устаревшая версия приложения. " +
                            "Для продолжения работы необходимо обновиться.",
                    color = colors.textSecondary,
                    fontSize = 14.sp,
                    lineHeight = 20.sp,
                )
                Spacer(Modifier.height(8.dp))
                // recommended is inserted exactly as given, so an empty string leaves just the
                // label.
                Text(
                    text = "Рекомендуемая версия: $recommended",
                    color = colors.textSecondary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                )
                Spacer(Modifier.height(24.dp))
                // A click does not close the dialog, so a user who returns from the store still
                // sees it unless the caller stops showing it.
                CalmButton(
                    text = "Обновить в Play Store",
                    onClick = onOpenPlayStore,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}
