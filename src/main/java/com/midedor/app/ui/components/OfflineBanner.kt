package com.midedor.app.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.midedor.app.network.NetworkMonitor
import com.midedor.app.ui.theme.CalmSpeechTheme

/** Strip shown while [networkMonitor] reports no connection (and [enabled] is true). */
@Composable
fun OfflineBanner(
    networkMonitor: NetworkMonitor,
    enabled: Boolean,
    modifier: Modifier = Modifier,
) {
    val colors = CalmSpeechTheme.colors
    val isOnline by networkMonitor.isOnline().collectAsState()
    AnimatedVisibility(visible = enabled && !isOnline, modifier = modifier) {
        Text(
            text = "Нет подключения к интернету",
            color = Color.White,
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth().background(colors.error).padding(vertical = 6.dp),
        )
    }
}
