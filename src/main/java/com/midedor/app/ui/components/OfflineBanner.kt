package com.midedor.app.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.midedor.app.network.NetworkMonitor
import com.midedor.app.ui.theme.CalmSpeechTheme
import app.ui.widgets.ConnectionRestoredContent
import app.ui.widgets.DelayedFlagUpdater

/**
 * Strip shown while [networkMonitor] reports no connection (and [enabled] is true), and
 * "Подключение восстановлено" for 2 s once it is back.
 */
@Composable
fun OfflineBanner(
    networkMonitor: NetworkMonitor,
    enabled: Boolean,
    modifier: Modifier = Modifier,
) {
    val colors = CalmSpeechTheme.colors
    val onlineState = networkMonitor.isOnline().collectAsState()
    val isOnline by onlineState
    // Starts at the current value, so an app opened online shows no restored strip.
    val wasOnline = remember { mutableStateOf(onlineState.value) }
    val showRestored = remember { mutableStateOf(false) }
    LaunchedEffect(isOnline) { DelayedFlagUpdater(wasOnline, onlineState, showRestored).update() }
    AnimatedVisibility(visible = enabled && !isOnline, modifier = modifier) {
        Text(
            text = "Нет подключения к интернету",
            color = Color.White,
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth().background(colors.error).padding(vertical = 6.dp),
        )
    }
    AnimatedVisibility(visible = enabled && showRestored.value, modifier = modifier) {
        ConnectionRestoredContent(this)
    }
}
