package com.midedor.app.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.midedor.app.ui.theme.CalmSpeechTheme
import com.midedor.designsystem.ShapeTokens

/** 40 dp back arrow in the design system's back-button shape. */
@Composable
fun BackButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = CalmSpeechTheme.colors
    Surface(
        onClick = onClick,
        modifier = modifier.size(40.dp),
        shape = ShapeTokens.BackButton,
        color = colors.surface,
        border = BorderStroke(1.dp, colors.border),
    ) {
        Box(contentAlignment = Alignment.Center) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад", tint = colors.textPrimary)
        }
    }
}
