/*
 * Shows the consultation booking row every time, and the admin panel row only when
 * `showAdminPanel` is true. Taps go back to the caller through the two callbacks, and no state is
 * kept here.
 */
package com.midedor.app.feature.profile.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Shield
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.midedor.app.ui.theme.CalmSpeechTheme
import com.midedor.designsystem.CalmColors

@Composable
fun ProfileAdminSection(
    showAdminPanel: Boolean,
    onConsultationRequestClick: () -> Unit,
    onAdminPanelClick: () -> Unit,
) {
    val colors = CalmSpeechTheme.colors

    // This row is unconditional, so every user can reach consultation booking.
    ProfileSettingItem(
        icon = Icons.Filled.CalendarMonth,
        iconTint = CalmColors.primaryAlpha08,
        iconColor = colors.primary,
        text = "Записаться на консультацию",
        onClick = onConsultationRequestClick
    )

    if (showAdminPanel) {
        // The spacer is inside the condition, so no 12 dp gap is left when the admin row is
        // hidden.
        Spacer(modifier = Modifier.height(12.dp))
        // Unlike the first row's theme colour, this icon uses fixed `CalmColors` values.
        ProfileSettingItem(
            icon = Icons.Filled.Shield,
            iconTint = CalmColors.primaryAlpha15,
            iconColor = CalmColors.primaryDark,
            text = "Админ-панель",
            onClick = onAdminPanelClick
        )
    }
}
