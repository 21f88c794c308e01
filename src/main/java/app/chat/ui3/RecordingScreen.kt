/*
 * Shows the full-screen video-circle recording UI: a pulsing round camera preview, a camera-switch
 * button, an elapsed-time counter, a recording label, and cancel and send buttons. All camera work
 * goes through the optional ChatViewModel. The camera is started when the composable enters with
 * the current lifecycle owner and stopped on dispose, and the preview view is handed to the view
 * model for binding. With no view model, only a placeholder text is shown and the switch button is
 * left out. A local sending flag, set by the send wrapper, disables both buttons and swaps the
 * send icon for a spinner.
 */
package app.chat.ui3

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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import app.chat.theme.AccentColor
import app.chat.theme.DangerColor
import kotlinx.coroutines.delay

// ===================== RECORDING SCREEN =====================

@Composable
fun ShowRecordingScreen(
    onCancel: () -> Unit,
    onSend: () -> Unit,
    chatRoomViewModel: ChatViewModel?,
    modifier: Modifier
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    var elapsedSeconds by remember { mutableLongStateOf(0L) }
    var sending by remember { mutableStateOf(false) }
    // The wrapper is keyed on onSend, so a new callback gets a new wrapper. sending is set before
    // onSend runs, so the next composition shows the spinner and disables both buttons. It is only
    // ever set to true here, so the screen stays in that state.
    val onSendClick: () -> Unit = remember(onSend) {
        {
            sending = true
            onSend()
        }
    }

    // The effect is keyed on lifecycleOwner. If the owner changes, the old effect is disposed,
    // calling stopCamera, before startCamera runs with the new one. With a null view model both
    // calls are skipped.
    DisposableEffect(lifecycleOwner) {
        chatRoomViewModel?.startCamera(lifecycleOwner)
        onDispose { chatRoomViewModel?.stopCamera() }
    }

    // Counts the recording time in whole seconds
    LaunchedEffect(Unit) {
        // The loop runs until the effect leaves composition, which cancels the delay. The count is
        // kept here and not read from the view model.
        while (true) {
            delay(1000L)
            elapsedSeconds++
        }
    }

    val transition = rememberInfiniteTransition(label = "video_recording")
    // The pulse scales the preview circle between 1 and 1.05 over 1.5 s, reversing each time, for
    // as long as the screen is shown.
    val pulseScale by transition.animateFloat(
        initialValue = 1f,
        targetValue = 1.05f,
        animationSpec = infiniteRepeatable(tween(1500), RepeatMode.Reverse),
        label = "video_pulse"
    )

    // Minutes are not padded but seconds are: 75 s shows 1:15, 5 s shows 0:05 and 3600 s shows
    // 60:00.
    val timerText = "${elapsedSeconds / 60}:${(elapsedSeconds % 60).toString().padStart(2, '0')}"

    Box(
        modifier = modifier.fillMaxSize().background(Color.Black),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Box(contentAlignment = Alignment.Center) {
                // Scale comes before clip, background and border, so the pulse enlarges the circle
                // and its accent ring together.
                Box(
                    modifier = Modifier
                        .size(240.dp)
                        .scale(pulseScale)
                        .clip(CircleShape)
                        .background(Color(0xFF1A1A1A))
                        .border(3.dp, AccentColor, CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    if (chatRoomViewModel != null) {
                        // factory creates the PreviewView, and update then hands it to
                        // bindPreview, so the view model controls what the view displays.
                        AndroidView(
                            factory = { context -> PreviewView(context) },
                            modifier = Modifier.size(240.dp).clip(CircleShape),
                            update = { previewView -> chatRoomViewModel.bindPreview(previewView) }
                        )
                    } else {
                        // Placeholder while no camera is available
                        Text(
                            text = "Camera",
                            color = Color.White.copy(alpha = 0.4f),
                            fontSize = 16.sp
                        )
                    }
                }
                // The switch button sits only over a live preview, in the top-end corner, moved
                // 8dp in from both edges.
                if (chatRoomViewModel != null) {
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .offset(x = (-8).dp, y = 8.dp)
                            .size(40.dp)
                            .clip(CircleShape)
                            .background(Color.Black.copy(alpha = 0.5f))
                            .border(1.dp, Color.White.copy(alpha = 0.3f), CircleShape)
                            .clickable { chatRoomViewModel.switchCamera() },
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            imageVector = Icons.Filled.Cameraswitch,
                            contentDescription = "Switch camera",
                            modifier = Modifier.size(20.dp),
                            tint = Color.White
                        )
                    }
                }
            }
            Spacer(Modifier.height(24.dp))
            Text(
                text = timerText,
                color = Color.White,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(8.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // This is a static red dot beside the label; nothing animates it.
                Box(
                    Modifier
                        .size(8.dp)
                        .clip(CircleShape)
                        .background(DangerColor)
                )
                Text(
                    text = "Запись видео-кружочка...",
                    color = Color.White.copy(alpha = 0.7f),
                    fontSize = 14.sp
                )
            }
            Spacer(Modifier.height(48.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(32.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Cancel calls onCancel directly and sets no state. It is disabled once sending
                // starts, so a pending send cannot be cancelled from this button.
                Box(
                    modifier = Modifier
                        .size(56.dp)
                        .clip(CircleShape)
                        .background(DangerColor.copy(alpha = 0.15f))
                        .border(2.dp, DangerColor.copy(alpha = 0.6f), CircleShape)
                        .clickable(enabled = !sending, onClick = onCancel),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Filled.Close,
                        contentDescription = "Отменить",
                        modifier = Modifier.size(24.dp),
                        tint = DangerColor
                    )
                }
                // Send is 8dp larger than cancel and dims to half alpha while sending.
                Box(
                    modifier = Modifier
                        .size(64.dp)
                        .clip(CircleShape)
                        .background(if (sending) AccentColor.copy(alpha = 0.5f) else AccentColor)
                        .clickable(enabled = !sending, onClick = onSendClick),
                    contentAlignment = Alignment.Center
                ) {
                    // The spinner takes the icon's 28dp size, so the button looks the same size in
                    // both states.
                    if (sending) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(28.dp),
                            color = Color.White,
                            strokeWidth = 3.dp
                        )
                    } else {
                        Icon(
                            imageVector = Icons.Filled.Send,
                            contentDescription = "Отправить",
                            modifier = Modifier.size(28.dp),
                            tint = Color.White
                        )
                    }
                }
            }
        }
    }
}
