/*
 * Composables for the chat room's overlays: the in-chat search bar, the voice recording panel, the
 * full-screen round-video recorder and the upload progress card. Each one reads what it shows from
 * ChatRoomUiState or the view model, and passes user actions straight to ChatRoomViewModel
 * methods. The view model keeps the search, recording and upload values. The only state kept here
 * is the video overlay's sending flag and its pulse animation.
 */
package com.midedor.app.ui.chat

import androidx.camera.view.PreviewView
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.midedor.app.ui.chat.util.formatMediaDuration
import com.midedor.app.ui.theme.CalmSpeechTheme
import com.midedor.app.viewmodel.ChatRoomUiState
import com.midedor.app.viewmodel.ChatRoomViewModel
import com.midedor.designsystem.CalmColors

/** Search bar of the chat room, bound to the view model's in-chat search. */
@Composable
internal fun ChatRoomSearchContent(
    uiState: ChatRoomUiState,
    chatRoomViewModel: ChatRoomViewModel,
) {
    // Two counts reach the bar: matchCount is the number of matched message ids, and
    // totalMatchCount is a separate field of the state. Moving between matches is left to the view
    // model, which updates currentMatchIndex for the next recomposition.
    com.midedor.app.ui.chat.components.ChatSearchBar(
        query = uiState.searchQuery,
        onQueryChange = { chatRoomViewModel.updateSearchQuery(it) },
        onClose = { chatRoomViewModel.setSearchActive(false) },
        matchCount = uiState.matchedMessageIds.size,
        totalMatchCount = uiState.totalMatchCount,
        currentMatchIndex = uiState.currentMatchIndex,
        onPrevious = { chatRoomViewModel.navigateToPreviousMatch() },
        onNext = { chatRoomViewModel.navigateToNextMatch() },
    )
}

/**
 * Voice recording panel over the composer: elapsed time, the live waveform, cancel and send. The
 * composer text, when not blank, goes out as the caption of the voice message.
 */
@Composable
internal fun ChatRoomRecordingContent(
    uiState: ChatRoomUiState,
    chatRoomViewModel: ChatRoomViewModel,
    messageText: String,
) {
    val colors = CalmSpeechTheme.colors
    // Collecting the amplitude flow as Compose state means each new emission recomposes the panel
    // and redraws the waveform.
    val rawAmplitudes by chatRoomViewModel.amplitudes.collectAsState()
    // The full-screen Box with bottom alignment pins the panel to the bottom edge, where it covers
    // the composer instead of taking its own slot in the layout.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(colors.surface)
                .padding(horizontal = 12.dp, vertical = 12.dp)
                .testTag("voice_recording_panel"),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The cancel button: tapping it only calls cancelVoiceRecording. The panel itself
            // stays visible until the view model state changes.
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .background(CalmColors.ErrorAlpha08)
                    .clickable { chatRoomViewModel.cancelVoiceRecording() },
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Filled.Close, contentDescription = "Отменить", modifier = Modifier.size(20.dp), tint = CalmColors.Error)
            }
            // A small red dot that marks an active recording; it is not clickable.
            Box(Modifier.size(8.dp).clip(CircleShape).background(CalmColors.Error))
            // The timer counts in whole seconds and is converted to milliseconds for the
            // formatter, so 75 seconds is passed as 75000.
            Text(
                text = formatMediaDuration(uiState.recordingDurationSeconds * 1000L),
                color = colors.textPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // weight(1f) gives the waveform all the width left after the fixed-size buttons, dot
            // and timer.
            WaveformView(
                amplitudes = normalizeAmplitudes(rawAmplitudes),
                isRecording = true,
                modifier = Modifier.weight(1f),
            )
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(colors.primary)
                    .clickable {
                        // Whitespace-only text such as "  " sends no caption (null). The composer
                        // text is not cleared here.
                        chatRoomViewModel.stopAndSendVoiceRecording(messageText.takeIf { it.isNotBlank() })
                    },
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Отправить", modifier = Modifier.size(20.dp), tint = Color.White)
            }
        }
    }
}

/**
 * Full-screen round-video recording: the live camera preview in a pulsing circle, elapsed time,
 * camera switch, cancel and send.
 * Send is pressed once; both buttons then stay disabled while this overlay shows.
 */
@Composable
internal fun ChatRoomVideoRecordingContent(chatRoomViewModel: ChatRoomViewModel) {
    val uiState = chatRoomViewModel.uiState
    // Only the send button sets this flag, and nothing sets it back to false. A fresh false
    // therefore needs the overlay to leave composition and enter it again.
    var sending by remember { mutableStateOf(false) }
    val transition = rememberInfiniteTransition(label = "video_recording")
    // Grows from 1x to 1.05x over 1500 ms, then shrinks back, forever.
    val pulseScale by transition.animateFloat(
        initialValue = 1f,
        targetValue = 1.05f,
        animationSpec = infiniteRepeatable(tween(1500), RepeatMode.Reverse),
        label = "video_pulse",
    )
    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black).testTag("video_recording_overlay"),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Box(contentAlignment = Alignment.Center) {
                // Scale comes before clip, background and border, so the circle, its border and
                // the camera preview inside all pulse together.
                Box(
                    modifier = Modifier
                        .size(240.dp)
                        .scale(pulseScale)
                        .clip(CircleShape)
                        .background(Color(0xFF1A1A1A))
                        .border(3.dp, CalmColors.Primary, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    // The live camera preview: the recorder's Preview use case draws into this view.
                    AndroidView(
                        factory = { context -> PreviewView(context) },
                        modifier = Modifier.size(240.dp).clip(CircleShape),
                        update = { previewView -> chatRoomViewModel.setVideoSurfaceProvider(previewView.surfaceProvider) },
                    )
                }
                // Aligned to the top end of the 240 dp circle's box, then moved 8 dp inward on
                // both axes so the button overlaps the circle's edge.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .offset(x = (-8).dp, y = 8.dp)
                        .size(40.dp)
                        .clip(CircleShape)
                        .background(Color.Black.copy(alpha = 0.5f))
                        .border(1.dp, Color.White.copy(alpha = 0.3f), CircleShape)
                        .clickable { chatRoomViewModel.switchVideoCamera() },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Filled.Cameraswitch, contentDescription = "Сменить камеру", modifier = Modifier.size(20.dp), tint = Color.White)
                }
            }
            Spacer(Modifier.height(24.dp))
            // The same seconds-to-milliseconds conversion as the voice panel, so 9 seconds shows
            // the formatting of 9000 ms.
            Text(
                text = formatMediaDuration(uiState.recordingDurationSeconds * 1000L),
                color = Color.White,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(8.dp).clip(CircleShape).background(CalmColors.Error))
                Text("Запись видео-кружочка...", color = Color.White.copy(alpha = 0.7f), fontSize = 14.sp)
            }
            Spacer(Modifier.height(48.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(32.dp), verticalAlignment = Alignment.CenterVertically) {
                // The cancel button: once sending is true, enabled = false stops it from reacting
                // to taps.
                Box(
                    modifier = Modifier
                        .size(56.dp)
                        .clip(CircleShape)
                        .background(CalmColors.Error.copy(alpha = 0.15f))
                        .border(2.dp, CalmColors.Error.copy(alpha = 0.6f), CircleShape)
                        .clickable(enabled = !sending) { chatRoomViewModel.cancelVideoRecording() },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Filled.Close, contentDescription = "Отменить", modifier = Modifier.size(24.dp), tint = CalmColors.Error)
                }
                Box(
                    modifier = Modifier
                        .size(64.dp)
                        .clip(CircleShape)
                        .background(if (sending) CalmColors.Primary.copy(alpha = 0.5f) else CalmColors.Primary)
                        .clickable(enabled = !sending) {
                            // The flag is set before the stop call, so from the next frame the
                            // button is disabled, half transparent and shows a spinner. Repeated
                            // taps are then ignored.
                            sending = true
                            chatRoomViewModel.stopAndSendVideoRecording()
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    if (sending) {
                        CircularProgressIndicator(modifier = Modifier.size(28.dp), color = Color.White, strokeWidth = 3.dp)
                    } else {
                        Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Отправить", modifier = Modifier.size(28.dp), tint = Color.White)
                    }
                }
            }
        }
    }
}

/** Card at the top of the room while media uploads: status text and percent. */
@Composable
internal fun ChatRoomUploadingContent(uiState: ChatRoomUiState) {
    // The upload card reads only from uiState; it has no actions.
    val colors = CalmSpeechTheme.colors
    // Clamped before scaling and truncated: 0.456 shows 45, -0.2 shows 0 and 1.5 shows 100.
    val progress = uiState.uploadProgress.coerceIn(0f, 1f)
    val percent = (progress * 100f).toInt()
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp)
            .testTag("upload_progress_card"),
        shape = RoundedCornerShape(12.dp),
        color = colors.surface,
        shadowElevation = 4.dp,
    ) {
        Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A null status falls back to the default label; a long status takes the row width
                // the percent text leaves over.
                Text(
                    text = uiState.uploadStatus ?: "Загрузка",
                    modifier = Modifier.weight(1f),
                    color = colors.textPrimary,
                    fontSize = 13.sp,
                )
                Spacer(Modifier.width(8.dp))
                Text("$percent%", color = colors.textSecondary, fontSize = 12.sp)
            }
            Spacer(Modifier.height(8.dp))
            // Without reported progress the bar runs indeterminate.
            if (progress > 0f) {
                // A clamped value of exactly 0 counts as no progress, so the bar runs
                // indeterminate while the label still reads 0%.
                LinearProgressIndicator(
                    progress = { progress },
                    modifier = Modifier.fillMaxWidth(),
                    color = colors.primary,
                    trackColor = colors.border,
                )
            } else {
                LinearProgressIndicator(
                    modifier = Modifier.fillMaxWidth(),
                    color = colors.primary,
                    trackColor = colors.border,
                )
            }
        }
    }
}
