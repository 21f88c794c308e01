/*
 * Draws the body of a voice-message bubble: a play/pause button, a waveform that can be tapped to
 * seek, a time label, a playback-speed chip, and an optional collapsible transcription and caption
 * below them. Playing, preparing and progress state are read from remembered states keyed by
 * messageId, and every user action is passed to the shared ChatAudioPlayer. Only two pieces of
 * state are local: whether the transcription is expanded, and the time label, which a
 * LaunchedEffect recomputes from the player's position. Own messages use translucent white, while
 * other messages use the Voice palette.
 */
package com.midedor.app.ui.chat.bubble

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.midedor.app.media.ChatAudioPlayer
import com.midedor.app.media.rememberIsPlaying
import com.midedor.app.media.rememberIsPreparing
import com.midedor.app.media.rememberPlaybackProgress
import com.midedor.app.media.rememberPlaybackRate
import com.midedor.app.ui.chat.WaveformView
import com.midedor.app.ui.theme.LocalUIScalePreference
import com.midedor.designsystem.CalmColors

/**
 * Голосовое сообщение. Воспроизведение — через [ChatAudioPlayer].
 *
 * Каждый пузырь получает свой [rememberIsPlaying] state по messageId.
 *
 * Прогресс воспроизведения — [rememberPlaybackProgress].
 */
@Composable
fun VoiceBubbleContent(
    messageId: String,
    mediaUrl: String?,
    duration: String,
    isOwn: Boolean,
    /** Амплитуды волны. null → пустой список. */
    waveform: List<Float>? = null,
    /**
     * Расшифровка голосового (опционально). Рисуется под плеером,
     * свёрнута по умолчанию — раскрывается тапом.
     */
    transcription: String? = null,
    /** Подпись под голосовым (опционально). Рисуется под transcription. */
    caption: String? = null,
) {
    // Пользовательский масштаб шрифта.
    val fontScale = LocalUIScalePreference.current.value.factor
    // The context is read here, during composition, because the click lambda below is not
    // composable and cannot read LocalContext itself. It is handed to playOrToggle.
    val context = LocalContext.current
    val isPlaying by rememberIsPlaying(messageId)
    val isPreparing by rememberIsPreparing(messageId)
    // Progress fills the waveform. It is also a key of the effect below, so each progress update
    // refreshes the time label.
    val progress by rememberPlaybackProgress(messageId)
    // Свёрнута по умолчанию; состояние у каждого пузыря своё.
    var transcriptionExpanded by remember { mutableStateOf(false) }

    // Метка текущей позиции: во время воспроизведения — m:ss,
    // иначе — исходная длительность.
    var liveTimeLabel by remember { mutableStateOf(duration) }

    // The effect restarts whenever playing state, progress or duration changes. If isPlaying is
    // true but progress is still 0, neither branch runs and the label keeps its previous value.
    // Because duration is a key, a new duration value replaces the label once playback is not
    // running, even though remember only used the first duration as the initial value.
    LaunchedEffect(isPlaying, progress, duration) {
        if (isPlaying && progress > 0f) {
            val posSec = ChatAudioPlayer.getCurrentPositionSec()
            // A negative position is treated as unknown, so the label falls back to the static
            // duration text.
            if (posSec >= 0L) {
                val m = posSec / 60
                val s = (posSec % 60).toString().padStart(2, '0')
                // Worked example: posSec 75 gives m = 1 and s = "15", so the label is "1:15".
                // posSec 5 gives "0:05", because the seconds are padded to two digits.
                liveTimeLabel = "$m:$s"
            } else {
                liveTimeLabel = duration
            }
        } else if (!isPlaying) {
            // When playback stops or pauses, the label goes back to the total duration rather than
            // staying frozen at the last position.
            liveTimeLabel = duration
        }
    }

    Column(
        modifier = Modifier.widthIn(min = 200.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
        // Play / Pause / Гружусь
        Box(
            modifier = Modifier
                .size(32.dp)
                .clip(CircleShape)
                .background(
                    if (isOwn) Color.White.copy(alpha = 0.25f) else CalmColors.Voice
                )
                .clickable(enabled = !mediaUrl.isNullOrBlank()) {
                    // The click is disabled when mediaUrl is null or blank, so this let body only
                    // runs with a usable URL. messageId tells the player which message's playback
                    // to start or toggle.
                    mediaUrl?.let { ChatAudioPlayer.playOrToggle(messageId, it, context) }
                },
            contentAlignment = Alignment.Center,
        ) {
            when {
                // The loading spinner takes priority over the play/pause icon. This means
                // isPlaying is ignored for as long as isPreparing is true.
                isPreparing -> CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = Color.White,
                    strokeWidth = 2.dp,
                )
                else -> Icon(
                    imageVector = if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                    contentDescription = if (isPlaying) "Pause" else "Play",
                    modifier = Modifier.size(18.dp),
                    tint = Color.White,
                )
            }
        }
        // The spacers on both sides of the waveform, together with its weight(1f), let it take all
        // the width the fixed-size button and labels leave over.
        Spacer(Modifier.width(10.dp))
        // Волна; тап по ней перематывает к выбранной точке.
        WaveformView(
            amplitudes = waveform.orEmpty(),
            progress = progress,
            activeColor = if (isOwn) Color.White else CalmColors.Voice,
            inactiveColor = if (isOwn) Color.White.copy(alpha = 0.30f) else CalmColors.Voice.copy(alpha = 0.30f),
            barWidth = 3.dp,
            barGap = 2.dp,
            height = 32.dp,
            onSeek = { ratio -> ChatAudioPlayer.seekTo(ratio) },
            modifier = Modifier.weight(1f),
        )
        Spacer(Modifier.width(10.dp))
        // The font size scales with the user preference. For example, a factor of 1.2 gives 12 ×
        // 1.2 = 14.4sp.
        Text(
            text = liveTimeLabel,
            color = if (isOwn) Color.White.copy(alpha = 0.7f) else CalmColors.TextSecondary,
            fontSize = (12 * fontScale).sp,
        )
        // Переключатель скорости воспроизведения (1× / 1.5× / 2×).
        Spacer(Modifier.width(6.dp))
        // rememberPlaybackRate takes no messageId, so every voice bubble shows the same
        // player-wide rate.
        val playbackRate by rememberPlaybackRate()
        // The thresholds are midpoints, so the rate snaps to the nearest of the three labels: 1.0
        // shows "1×", 1.5 shows "1.5×" and 2.0 shows "2×". Any rate below 1.25, including rates
        // slower than normal, shows "1×".
        val rateLabel = when {
            playbackRate < 1.25f -> "1×"
            playbackRate < 1.75f -> "1.5×"
            else -> "2×"
        }
        // Tapping the chip only asks the player to move to its next rate. The label changes once
        // rememberPlaybackRate reports the new value.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(10.dp))
                .background(
                    if (isOwn) Color.White.copy(alpha = 0.22f)
                    else CalmColors.Voice.copy(alpha = 0.14f)
                )
                .clickable { ChatAudioPlayer.cyclePlaybackRate() }
                .padding(horizontal = 6.dp, vertical = 2.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = rateLabel,
                color = if (isOwn) Color.White else CalmColors.Voice,
                fontSize = (10 * fontScale).sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        }
        // Транскрипция под плеером — свёрнута по умолчанию.
        if (!transcription.isNullOrBlank()) {
            Spacer(Modifier.height(6.dp))
            // The whole row is one tap target that flips the local expanded flag. Since that flag
            // is held with remember, it resets to collapsed whenever this bubble leaves
            // composition.
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .clickable { transcriptionExpanded = !transcriptionExpanded }
                    .padding(horizontal = 4.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // The icon and its content description follow the same flag as the text next to
                // it, so the expanded and collapsed states always match.
                Icon(
                    imageVector = if (transcriptionExpanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                    contentDescription = if (transcriptionExpanded) "Скрыть" else "Транскрипция",
                    modifier = Modifier.size(16.dp),
                    tint = if (isOwn) Color.White.copy(alpha = 0.85f) else CalmColors.Voice,
                )
                Text(
                    text = if (transcriptionExpanded) "Скрыть транскрипцию" else "Показать транскрипцию",
                    color = if (isOwn) Color.White.copy(alpha = 0.85f) else CalmColors.Voice,
                    fontSize = (12 * fontScale).sp,
                    fontWeight = FontWeight.Medium,
                )
            }
            // The transcription text is only composed while the row is expanded, so a collapsed
            // bubble adds nothing below the toggle row.
            if (transcriptionExpanded) {
                Spacer(Modifier.height(4.dp))
                // transcription is non-null at this point, because the isNullOrBlank check above
                // lets the compiler smart-cast it.
                Text(
                    text = transcription,
                    color = if (isOwn) Color.White.copy(alpha = 0.85f) else CalmColors.TextSecondary,
                    fontSize = (13 * fontScale).sp,
                    fontStyle = FontStyle.Italic,
                    lineHeight = (18 * fontScale).sp,
                )
            }
        }

        // Подпись под голосовым (опциональная).
        if (!caption.isNullOrBlank()) {
            // The caption is drawn after the transcription block, so when both are present the
            // caption always comes last.
            Spacer(Modifier.height(6.dp))
            // The test tag lets UI tests find the caption node. Unlike the other texts here, its
            // size comes from the bodyMedium style instead of the user font-scale factor.
            Text(
                text = caption,
                color = if (isOwn) Color.White else CalmColors.TextPrimary,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier
                    .padding(top = 2.dp)
                    .testTag("voice_bubble_caption"),
            )
        }
    }
}
