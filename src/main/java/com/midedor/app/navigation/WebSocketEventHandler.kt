/*
 * Handles each incoming WebSocket event in two steps. When debug logging is on, it first records
 * connection changes. It then turns new messages from channels other than the open one into an
 * in-app notification, and logs the user out when authentication fails. The open channel and the
 * notification are shared Compose state, read and written at emit time.
 */
package com.midedor.app.navigation

import androidx.compose.runtime.MutableState
import com.midedor.app.navigation.components.InAppNotification
import com.midedor.app.viewmodel.AuthViewModel
import kotlinx.coroutines.flow.FlowCollector

internal class WebSocketEventHandler(
    private val currentChannelIdState: androidx.compose.runtime.State<String?>,
    private val authViewModel: AuthViewModel,
    private val appContext: android.content.Context,
    private val inAppNotification: MutableState<InAppNotification?>,
) : FlowCollector<com.midedor.shared.wire.ws.WebSocketEvent> {
    override suspend fun emit(event: com.midedor.shared.wire.ws.WebSocketEvent) {
        // Logging is a side step only and never stops the handling below.
        if (com.midedor.app.monitoring.DebugLogSettings.isEnabledFast()) {
            when (event) {
                is com.midedor.shared.wire.ws.WebSocketEvent.Connected ->
                    com.midedor.app.monitoring.DebugLog.record(
                        com.midedor.app.monitoring.DebugLog.Category.WEBSOCKET,
                        "connected",
                    )
                is com.midedor.shared.wire.ws.WebSocketEvent.Disconnected ->
                    com.midedor.app.monitoring.DebugLog.record(
                        com.midedor.app.monitoring.DebugLog.Category.WEBSOCKET,
                        "disconnected",
                    )
                is com.midedor.shared.wire.ws.WebSocketEvent.Reconnecting -> {
                    // The counter is bumped before recording, so the logged attempt number
                    // includes this reconnect.
                    com.midedor.app.monitoring.DebugLogCounters.noteWsReconnect()
                    com.midedor.app.monitoring.DebugLog.record(
                        com.midedor.app.monitoring.DebugLog.Category.WEBSOCKET,
                        "reconnecting (attempt #${com.midedor.app.monitoring.DebugLogCounters.wsReconnects.get()})",
                    )
                }
                else -> Unit
            }
        }
        when (event) {
            is com.midedor.shared.wire.ws.WebSocketEvent.NewMessage -> {
                val msg = event.message
                // Messages for the channel currently open produce no notification, and a null
                // current channel lets every new message through.
                if (msg.channelId != currentChannelIdState.value) {
                    // Text previews are cut to 80 characters, with null content giving an empty
                    // preview; every other type gets a fixed Russian label.
                    val preview = when (msg.type) {
                        "text" -> msg.content?.take(80) ?: ""
                        "image" -> "Фото"
                        "video" -> "Видео-кружочек"
                        "voice" -> "Голосовое сообщение"
                        "file" -> "Файл"
                        else -> "Медиа"
                    }
                    // Assigning overwrites any earlier notification value, so only the latest
                    // message is held.
                    inAppNotification.value =
                        InAppNotification(msg.channelId, msg.sender?.name ?: "Пользователь", preview)
                }
            }
            is com.midedor.shared.wire.ws.WebSocketEvent.AuthFailed -> authViewModel.logout(appContext)
            else -> {}
        }
    }
}
