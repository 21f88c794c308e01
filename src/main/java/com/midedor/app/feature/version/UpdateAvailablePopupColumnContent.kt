/*
 * Renders the body of the update prompt as a vertical stack of a title, an explanation, the
 * recommended version, a full-width update button and a trailing dismiss button. Each button only
 * invokes the callback passed in, so what happens on update or dismissal is decided by the caller.
 * The title uses the palette's primary text color and everything else uses the secondary one. Test
 * tags on both buttons let UI tests locate them.
 */
package com.midedor.app.feature.version

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.midedor.app.ui.components.CalmButton
import com.midedor.designsystem.CalmSpeechColors

/**
 * Content of the "update available" popup, laid out in its own padded Column so the 24dp padding
 * applies within whatever card hosts it. The callbacks stay owned by the caller.
 */
@Composable
fun UpdateAvailablePopupColumnContent(
    colors: CalmSpeechColors,
    recommended: String,
    onOpenPlayStore: () -> Unit,
    onDismiss: () -> Unit,
) = Column(
        modifier = Modifier
            .padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "Доступно обновление",
            color = colors.textPrimary,
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(12.dp))
        Text(
            text = "Вышла новая версия приложения. Рекомендуем обновиться для получения улучшений и исправлений.",
            color = colors.textSecondary,
            fontSize = 14.sp,
            lineHeight = 20.sp,
        )
        Spacer(Modifier.height(8.dp))
        // The recommended value is inserted as given, with no formatting or check, so an empty
        // string shows the label with nothing after the colon.
        Text(
            text = "Версия: $recommended",
            color = colors.textSecondary,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
        )
        // This gap is wider than the 12dp and 8dp gaps above it, which sets the text block apart
        // from the actions.
        Spacer(Modifier.height(24.dp))
        // With fillMaxWidth the button spans the Column's width inside its 24dp padding on each
        // side.
        CalmButton(
            text = "Обновить",
            onClick = onOpenPlayStore,
            modifier = Modifier
                .fillMaxWidth()
                .testTag("update_available_popup_update"),
        )
        Spacer(Modifier.height(8.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Pushes the dismiss button to the trailing edge.
            Spacer(Modifier.weight(1f))
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.testTag("update_available_popup_later"),
            ) {
                UpdateAvailablePopupLaterLabel(colors)
            }
            // This spacer holds the dismiss button 4dp in from the Row's trailing edge.
            Spacer(Modifier.width(4.dp))
        }
    }

/** "Later" label of the popup's dismiss button. */
@Composable
private fun UpdateAvailablePopupLaterLabel(colors: CalmSpeechColors) {
    // The label uses the same 14sp size as the explanation text.
    Text("Позже", color = colors.textSecondary, fontSize = 14.sp)
}
