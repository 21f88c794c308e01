/*
 * Draws a full-size overlay that reacts to connection state and user role. It collects the
 * unreachable-server flow to animate a top banner in and out. For an admin with debug logging on,
 * it also shows a bug FAB that opens a full-screen dialog. Two remembered flags drive the
 * interaction: isResetting guards the banner's reset button, and showDebugLog decides whether the
 * dialog is composed. A reset tap calls ConnectionStatus.resetNetwork and then emits a
 * RefreshTapped telemetry event, tagged with the current screen, through a sink kept for the
 * overlay's lifetime.
 */
package com.midedor.app.ui.debug

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.midedor.app.cache.AndroidOfflineCacheTelemetrySink
import com.midedor.app.monitoring.ConnectionStatus
import com.midedor.app.monitoring.DebugLogSettings
import com.midedor.app.ui.theme.CalmSpeechTheme
import com.midedor.designsystem.CalmColors
import com.midedor.shared.cache.OfflineCacheTelemetry
import com.midedor.shared.domain.model.UserRole
import kotlinx.coroutines.launch

/**
 * Монтируется поверх экранов приложения.
 *
 * Содержит два дочерних компонента:
 *
 *  1. **Сервис-баннер** — узкая плашка по [ConnectionStatus] с кнопкой reset.
 *     Видна всем пользователям. Скрывается когда `serverUnreachable` становится `false`.
 *
 *  2. **Dev debug-log** — FAB + полноэкранный диалог. Виден только
 *     если [DebugLogSettings] включён и пользователь — админ.
 *
 * @param userRole текущая роль пользователя.
 */
@Composable
fun DebugLogOverlay(userRole: UserRole, modifier: Modifier = Modifier) {
    // Collected as Compose state, so each new value of the flow recomposes the overlay and toggles
    // the banner's AnimatedVisibility below.
    val serverUnreachable by ConnectionStatus.serverUnreachable.collectAsState()
    // Read with a plain call on each composition rather than collected as a flow. It is combined
    // with isAdmin further down, so the FAB appears only when both hold; a non-admin never sees
    // it, whatever the setting.
    val debugEnabled = DebugLogSettings.isEnabledFast()
    val isAdmin = userRole == UserRole.ADMIN

    // Both flags are remembered, so they survive recomposition but start again at false whenever
    // the overlay re-enters the composition.
    var showDebugLog by remember { mutableStateOf(false) }
    var isResetting by remember { mutableStateOf(false) }

    // Scope tied to this composable; coroutines launched from it are cancelled when the overlay
    // leaves the composition.
    val scope = rememberCoroutineScope()
    // Sink created once per overlay lifetime.
    val sink = remember { AndroidOfflineCacheTelemetrySink() }

    // TopStart is only the default alignment; each child overrides it with its own align, the
    // banner at TopCenter and the FAB at BottomEnd.
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Service banner: pill at the very top edge, rounded only at the bottom.
        AnimatedVisibility(
            visible = serverUnreachable,
            modifier = Modifier.align(Alignment.TopCenter),
            enter = expandVertically(
                animationSpec = tween(250),
                expandFrom = Alignment.Top,
            ),
            exit = shrinkVertically(
                animationSpec = tween(250),
                shrinkTowards = Alignment.Top,
            ),
        ) {
            // Shadow and background use the same shape, so the shadow follows the rounded bottom
            // corners. The 0.92 alpha lets a little of the screen behind show through.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .shadow(2.dp, RoundedCornerShape(bottomEnd = 8.dp, bottomStart = 8.dp))
                    .background(
                        CalmColors.Error.copy(alpha = 0.92f),
                        RoundedCornerShape(bottomEnd = 8.dp, bottomStart = 8.dp),
                    )
                    .padding(horizontal = 14.dp, vertical = 7.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = Icons.Filled.WifiOff,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = Color.White,
                )
                Spacer(Modifier.width(8.dp))
                // Weight 1 gives the text column all the width left after the 16dp icon, the two
                // 8dp spacers and the reset button, so long text wraps instead of pushing the
                // button out of the row.
                Column(Modifier.weight(1f)) {
                    Text(
                        text = "\u041d\u0435\u0442 \u0441\u0432\u044f\u0437\u0438 \u0441 \u0441\u0435\u0440\u0432\u0435\u0440\u043e\u043c",
                        color = Color.White,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        text = "\u0412\u043e\u0437\u043c\u043e\u0436\u043d\u0430 \u0431\u043b\u043e\u043a\u0438\u0440\u043e\u0432\u043a\u0430 \u0441\u0435\u0442\u0438. \u0421\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u044f \u043e\u0442\u043f\u0440\u0430\u0432\u044f\u0442\u0441\u044f \u043f\u0440\u0438 \u0432\u043e\u0441\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0438.",
                        color = Color.White.copy(alpha = 0.9f),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Normal,
                    )
                }
                Spacer(Modifier.width(8.dp))
                // The handler sets isResetting before calling resetNetwork and emitting telemetry.
                // The flag is cleared inside a coroutine launched on scope, so it drops back to
                // false only after this handler has returned and that coroutine runs. Until then
                // the button shows its alternate label and stays disabled.
                TextButton(
                    onClick = {
                        // Ignore repeated taps while a reset is in progress.
                        if (isResetting) return@TextButton
                        isResetting = true
                        ConnectionStatus.resetNetwork()
                        sink.emit(
                            OfflineCacheTelemetry.RefreshTapped(
                                ConnectionStatus.currentScreen,
                            ),
                        )
                        scope.launch { isResetting = false }
                    },
                    modifier = Modifier.testTag("connection.reset"),
                    enabled = !isResetting,
                ) {
                    Text(
                        text = if (isResetting) "\u0421\u0431\u0440\u043e\u0441\u2026" else "\u0421\u0431\u0440\u043e\u0441\u0438\u0442\u044c",
                        color = Color.White,
                        fontSize = 12.sp,
                    )
                }
            }
        }

        if (debugEnabled && isAdmin) {
            // Tapping only sets showDebugLog; the dialog itself is composed outside the Box. The
            // 80dp bottom padding lifts the 44dp button clear of the bottom 80dp of the screen.
            FloatingActionButton(
                onClick = { showDebugLog = true },
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 16.dp, bottom = 80.dp)
                    .size(44.dp)
                    .testTag("debug_fab"),
                containerColor = CalmColors.TextPrimary.copy(alpha = 0.85f),
                contentColor = Color.White,
            ) {
                Icon(imageVector = Icons.Filled.BugReport, contentDescription = null)
            }
        }
    }

    // Composed outside the Box because Dialog opens its own window, so its place in this tree does
    // not affect the overlay's layout. Back press or the log screen's onClose both clear
    // showDebugLog, and taps outside are ignored. usePlatformDefaultWidth = false lets the dialog
    // span the full width instead of the platform's narrower default.
    if (showDebugLog) {
        Dialog(
            onDismissRequest = { showDebugLog = false },
            properties = DialogProperties(
                dismissOnBackPress = true,
                dismissOnClickOutside = false,
                usePlatformDefaultWidth = false,
            ),
        ) {
            // Fills the dialog with the theme background color, so the log screen is drawn over
            // that color rather than directly over the window.
            Box(
                Modifier
                    .fillMaxSize()
                    .background(CalmSpeechTheme.colors.background),
                contentAlignment = Alignment.TopStart,
            ) {
                DebugLogScreen(onClose = { showDebugLog = false })
            }
        }
    }
}
