package com.midedor.app.feature.version

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Иконка закрытия баннера о доступном обновлении. */
internal val UpdateBannerCloseIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Close,
        contentDescription = "Скрыть",
        modifier = Modifier.size(18.dp),
        tint = Color.White.copy(alpha = 0.85f),
    )
}
