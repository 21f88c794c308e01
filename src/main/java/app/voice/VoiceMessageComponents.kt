/*
 * Compose UI for chat voice messages and attachments, plus helpers that turn vector path commands
 * into Android path geometry. VoiceMessageBubble reads the shared VoicePlayer flows for current
 * message, loading message, progress and speed. It passes the progress to Waveform, which draws
 * bars on a Canvas and sends tap fractions back to VoicePlayer.seekTo. TranscriptionSheet loads
 * items from a Koin-injected MessageRepository once it is shown and renders them in a modal bottom
 * sheet. drawPathNodes replays PathNode commands onto an Android-backed Path and hands arc
 * commands to addSvgArc, which splits each arc into cubic Bézier segments. Smaller helpers split
 * file paths, read a Parcelable from a Bundle by API level, and shrink sizes.
 */
package app.voice

import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectTapGestures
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
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.AndroidPath
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.PathNode
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import data.MessageRepository
import gallery.currentItems
import java.io.File
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan
import app.chat.ui3.MediaPermissionAction
import app.chat.ui3.PermissionRequestAction
import app.wire.dto.MessageDto
import navigation.Navigator
import org.koin.compose.koinInject
import player.VoicePlayer
import settings.LocalAppSettings
import theme.AccentColor
import app.ui.screens.AppColors
import theme.CaptionColor
import theme.CardShape
import theme.LocalAppColors
import theme.SecondaryTextColor

/**
 * Takes the items from currentItems(context) and keeps only those whose isVideo is true. It shows
 * them in a fixed three-column, 260 dp tall grid whose cells come from MediaGridContent. Selection
 * lives with the caller, which receives each tapped item through onToggleItem.
 */
@Composable
fun ItemSelectionList(
    colors: AppColors,
    mediaViewModel: MediaPermissionAction,
    permissionAction: PermissionRequestAction,
    selectedItems: List<Any>,
    onToggleItem: (Any) -> Unit,
) {
    val context = LocalContext.current
    val items = currentItems(context)
    // Keyed on items, so the filter reruns only when currentItems yields a list that is not equal
    // to the previous one.
    val videoItems = remember(items) { items.filter { it.isVideo } }
    Column(Modifier.fillMaxWidth()) {
        // The count is floored at 7 and then raised by 2, so 3 videos give 9 and 10 videos give
        // 12. The result goes to MediaGridContent as its first argument.
        val columns = videoItems.size.coerceAtLeast(7) + 2
        LazyVerticalGrid(
            columns = GridCells.Fixed(3),
            modifier = Modifier
                .fillMaxWidth()
                .height(260.dp)
                .padding(horizontal = 2.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            MediaGridContent(
                columns, permissionAction, colors, mediaViewModel,
                videoItems, selectedItems, onToggleItem, context,
            )
        }
    }
}

/**
 * Picks one of three Card forms, all with the same shape, surface colour and 0.5 dp elevation,
 * depending on which callbacks are given. onLongClick takes precedence over onClick.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ActionButton(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    onLongClick: (() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    val colors = LocalAppColors.current
    if (onLongClick != null) {
        // combinedClickable handles both gestures. A missing onClick becomes an empty lambda, so a
        // tap is still consumed as a click.
        Card(
            modifier = modifier.combinedClickable(onLongClick = onLongClick, onClick = onClick ?: {}),
            shape = CardShape,
            colors = CardDefaults.cardColors(containerColor = colors.surface),
            elevation = CardDefaults.cardElevation(defaultElevation = 0.5.dp),
        ) {
            content()
        }
    } else if (onClick != null) {
        // Only onClick is given, so the clickable Card overload is used.
        Card(
            onClick = onClick,
            modifier = modifier,
            shape = CardShape,
            colors = CardDefaults.cardColors(containerColor = colors.surface),
            elevation = CardDefaults.cardElevation(defaultElevation = 0.5.dp),
        ) {
            content()
        }
    } else {
        // With neither callback the card has no click handling.
        Card(
            modifier = modifier,
            shape = CardShape,
            colors = CardDefaults.cardColors(containerColor = colors.surface),
            elevation = CardDefaults.cardElevation(defaultElevation = 0.5.dp),
        ) {
            content()
        }
    }
}

/**
 * Shows a full-width, tappable block with the sender name (or "Unknown" when sender or name is
 * null) above up to two ellipsized lines of message text.
 */
@Composable
fun AttachmentInfo(
    item: MessageDto,
    colors: AppColors,
    onClick: () -> Unit,
) = Column(
    Modifier
        .fillMaxWidth()
        .clickable(onClick = onClick)
        .padding(horizontal = 20.dp, vertical = 12.dp)
) {
    Text(
        text = item.sender?.name ?: "Unknown",
        color = colors.name,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
    )
    Spacer(Modifier.height(2.dp))
    val content = item.content ?: ""
    // A null or blank content falls back to a fixed placeholder label, so the second line is never
    // empty.
    Text(
        text = if (content.isBlank()) "\ud83d\udcce \u043c\u0435\u0434\u0438\u0430" else content,
        color = colors.content,
        overflow = TextOverflow.Ellipsis,
        maxLines = 2,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/**
 * Shows a full-height modal sheet because the partially expanded state is skipped. Loading, error
 * and item state are held here, and the rendering is left to TranscriptionSheetContent.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TranscriptionSheet(messageId: String, transcript: String, navigator: Navigator, onDismiss: () -> Unit) {
    val colors = LocalAppColors.current
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val scope = rememberCoroutineScope()
    val repository: MessageRepository = koinInject()
    var items by remember { mutableStateOf<List<Any>>(emptyList()) }
    var isLoading by remember { mutableStateOf(true) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // Keyed on messageId and transcript. A change to either cancels the running load and starts a
    // new one, and the flags are reset first so stale results are not shown as current.
    LaunchedEffect(messageId, transcript) {
        isLoading = true
        errorMessage = null
        // A thrown exception is turned into errorMessage. An exception with no message leaves
        // errorMessage null, so the content then sees neither items nor an error.
        runCatching { repository.load(messageId, transcript) }
            .onSuccess { items = it }
            .onFailure { errorMessage = it.message }
        // Runs after both outcomes, so the spinner state always ends once the load finishes.
        isLoading = false
    }
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = colors.surface,
    ) {
        // The coroutine scope and sheet state are passed down along with onDismiss, so the content
        // can act on the sheet itself.
        TranscriptionSheetContent(
            transcript, colors, isLoading, errorMessage, items,
            scope, sheetState, navigator, onDismiss,
        )
    }
}

/**
 * Renders one voice message: play button, waveform, duration, playback-speed chip, an optional
 * collapsible transcript and an optional caption. Outgoing bubbles use white tints and incoming
 * ones use the accent colour.
 */
@Composable
fun VoiceMessageBubble(
    messageId: String,
    audioUrl: String?,
    duration: String,
    isOutgoing: Boolean,
    waveform: List<Float>?,
    transcript: String?,
    caption: String?,
) {
    val fontScale = LocalAppSettings.current.value.fontScale
    val barColor = if (isOutgoing) Color.White else AccentColor
    val inactiveBarColor = (if (isOutgoing) Color.White else AccentColor).copy(alpha = 0.3f)
    val context = LocalContext.current

    // The player tracks a single current message id, so only the bubble whose id matches shows the
    // pause icon.
    val currentMessageId by VoicePlayer.currentMessageId.collectAsState()
    // The remembered value is overwritten on every recomposition, so it always mirrors the flow
    // rather than holding its own state.
    var isPlaying by remember(currentMessageId, messageId) { mutableStateOf(currentMessageId == messageId) }
    isPlaying = currentMessageId == messageId

    val loadingMessageId by VoicePlayer.loadingMessageId.collectAsState()
    var isLoading by remember(loadingMessageId, messageId) { mutableStateOf(loadingMessageId == messageId) }
    isLoading = loadingMessageId == messageId

    val progressMessageId by VoicePlayer.currentMessageId.collectAsState()
    val playerProgress by VoicePlayer.progress.collectAsState()
    // Bubbles that are not the current message get 0, so their waveform draws fully inactive. The
    // matching bubble follows the player's progress.
    var progress by remember(progressMessageId, messageId, playerProgress) {
        mutableStateOf(if (progressMessageId == messageId) playerProgress else 0f)
    }
    progress = if (progressMessageId == messageId) playerProgress else 0f

    var showTranscript by remember { mutableStateOf(false) }
    var displayedDuration by remember { mutableStateOf(duration) }

    LaunchedEffect(isPlaying, progress) {
        if (!isPlaying && progress == 0f) displayedDuration = duration
    }

    Column(Modifier.widthIn(min = 200.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The click handler is disabled when audioUrl is null or blank. The null check inside
            // exists only to satisfy the compiler before calling toggle.
            Box(
                Modifier
                    .size(32.dp)
                    .clip(CircleShape)
                    .background(if (isOutgoing) Color.White.copy(alpha = 0.25f) else AccentColor)
                    .clickable(enabled = !audioUrl.isNullOrBlank()) {
                        if (audioUrl != null) VoicePlayer.toggle(context, messageId, audioUrl)
                    },
                contentAlignment = Alignment.Center,
            ) {
                // While the player reports this message as loading, a spinner replaces the play or
                // pause icon.
                if (isLoading) {
                    CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
                } else {
                    Icon(
                        imageVector = if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                        contentDescription = if (isPlaying) "Pause" else "Play",
                        modifier = Modifier.size(18.dp),
                        tint = Color.White,
                    )
                }
            }
            Spacer(Modifier.width(10.dp))
            // A null waveform becomes an empty list, which makes Waveform draw its placeholder
            // bars. Taps send a 0..1 fraction to VoicePlayer.seekTo.
            Waveform(
                amplitudes = waveform ?: emptyList(),
                progress = progress,
                activeColor = barColor,
                inactiveColor = inactiveBarColor,
                barWidth = 3.dp,
                barSpacing = 2.dp,
                height = 32.dp,
                onSeek = { fraction -> VoicePlayer.seekTo(fraction) },
                modifier = Modifier.weight(1f),
            )
            Spacer(Modifier.width(10.dp))
            // The duration string is shown as given, with its size scaled by the user font scale;
            // for example, fontScale 1.2 gives 14.4 sp.
            Text(
                text = duration,
                color = if (isOutgoing) Color.White.copy(alpha = 0.7f) else SecondaryTextColor,
                fontSize = (12 * fontScale).sp,
            )
            Spacer(Modifier.width(6.dp))

            val playerSpeed by VoicePlayer.speed.collectAsState()
            var speed by remember(playerSpeed) { mutableStateOf(playerSpeed) }
            speed = playerSpeed
            // Speeds fall into three labels: 1.0 gives "1×", 1.5 gives "1.5×", 1.8 gives "2×". Any
            // speed below 1.25, including slower ones, shows "1×". Tapping calls cycleSpeed, and
            // the label changes only when VoicePlayer.speed emits.
            val speedLabel = if (speed < 1.25f) "1\u00d7" else if (speed < 1.75f) "1.5\u00d7" else "2\u00d7"
            Box(
                Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .background(if (isOutgoing) Color.White.copy(alpha = 0.22f) else AccentColor.copy(alpha = 0.14f))
                    .clickable { VoicePlayer.cycleSpeed() }
                    .padding(horizontal = 6.dp, vertical = 2.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = speedLabel,
                    color = if (isOutgoing) Color.White else AccentColor,
                    fontSize = (10 * fontScale).sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
        // The toggle appears only for a non-blank transcript. showTranscript is remembered without
        // keys, so it stays open or closed while this bubble remains composed.
        if (!transcript.isNullOrBlank()) {
            Spacer(Modifier.height(6.dp))
            Row(
                Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .clickable { showTranscript = !showTranscript }
                    .padding(horizontal = 4.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = if (showTranscript) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
                    contentDescription = if (showTranscript) "\u0421\u043a\u0440\u044b\u0442\u044c"
                    else "\u0422\u0440\u0430\u043d\u0441\u043a\u0440\u0438\u043f\u0446\u0438\u044f",
                    modifier = Modifier.size(16.dp),
                    tint = if (isOutgoing) Color.White.copy(alpha = 0.85f) else AccentColor,
                )
                Text(
                    text = if (showTranscript)
                        "\u0421\u043a\u0440\u044b\u0442\u044c \u0442\u0440\u0430\u043d\u0441\u043a\u0440\u0438\u043f\u0446\u0438\u044e"
                    else
                        "\u041f\u043e\u043a\u0430\u0437\u0430\u0442\u044c \u0442\u0440\u0430\u043d\u0441\u043a\u0440\u0438\u043f\u0446\u0438\u044e",
                    color = if (isOutgoing) Color.White.copy(alpha = 0.85f) else AccentColor,
                    fontSize = (12 * fontScale).sp,
                    fontWeight = FontWeight.Medium,
                )
            }
            // The transcript is shown in italics, with line height scaled by the same font scale
            // as the text.
            if (showTranscript) {
                Spacer(Modifier.height(4.dp))
                Text(
                    text = transcript,
                    color = if (isOutgoing) Color.White.copy(alpha = 0.85f) else SecondaryTextColor,
                    fontSize = (13 * fontScale).sp,
                    fontStyle = FontStyle.Italic,
                    lineHeight = (18 * fontScale).sp,
                )
            }
        }
        // The test tag lets UI tests find the caption inside the bubble.
        if (!caption.isNullOrBlank()) {
            Spacer(Modifier.height(6.dp))
            Text(
                text = caption,
                modifier = Modifier
                    .padding(top = 2.dp)
                    .testTag("voice_bubble_caption"),
                color = if (isOutgoing) Color.White else CaptionColor,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/**
 * Draws amplitude bars centred vertically and colours those before the progress fraction as
 * played. While recording, it scales the input up and pulses the bars; when not recording and
 * given onSeek, it reports taps as a 0..1 position.
 */
@Composable
fun Waveform(
    amplitudes: List<Float>,
    progress: Float = 0f,
    isRecording: Boolean = false,
    activeColor: Color,
    inactiveColor: Color,
    barWidth: Dp,
    barSpacing: Dp,
    height: Dp,
    minBarFraction: Float = 0.1f,
    onSeek: ((Float) -> Unit)? = null,
    modifier: Modifier,
) {
    // Runs from 0 to 1 over 800 ms and back, without end. It is created on every call, but phase
    // affects drawing only when isRecording is true.
    val phase by rememberInfiniteTransition(label = "waveform_rec").animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(durationMillis = 800), RepeatMode.Reverse),
        label = "waveform_phase",
    )
    // Placeholder bars when there are no amplitudes; otherwise scaled and clamped to 0..1.
    val bars = remember(amplitudes) {
        if (amplitudes.isEmpty()) {
            // Over 30 bars the sine covers one and a half periods. For example, i=0 gives 0.2, i=5
            // gives about 0.8, and i=10 has a negative sine clamped to 0, giving 0.2.
            List(30) { i ->
                (sin(i / 29f * PI * 3).toFloat().coerceIn(0f, 1f) * 0.6f + 0.2f).coerceIn(0.1f, 1f)
            }
        } else {
            // Recording levels are boosted before clamping: 0.1 becomes 0.35 and 0.3 becomes 1.0
            // (1.05 clamped).
            val scale = if (isRecording) 3.5f else 1f
            amplitudes.map { (it * scale).coerceIn(0f, 1f) }
        }
    }
    var seekModifier: Modifier = Modifier
    // Seeking is off while recording. pointerInput is keyed on onSeek, so a new lambda restarts
    // gesture detection.
    if (onSeek != null && !isRecording) {
        seekModifier = Modifier.pointerInput(onSeek) {
            // The tap x divided by the canvas width gives the fraction; a tap at 150 px on a 300
            // px canvas seeks to 0.5.
            detectTapGestures { offset -> onSeek((offset.x / size.width).coerceIn(0f, 1f)) }
        }
    }
    Canvas(
        modifier
            .fillMaxWidth()
            .height(height)
            .then(seekModifier)
    ) {
        // Bars are laid out left to right at a fixed step of width plus spacing. With 3 dp bars, 2
        // dp gaps and density 2, the step is 10 px, so bar 7 starts at 70 px.
        val barWidthPx = barWidth.toPx()
        val stepPx = barWidthPx + barSpacing.toPx()
        val centerY = this.size.height / 2f
        bars.forEachIndexed { index, amplitude ->
            val barX = index * stepPx
            // Bars whose left edge is past the canvas width are skipped, so long amplitude lists
            // are cut off rather than squeezed to fit.
            if (barX > this.size.width) return@forEachIndexed
            // While recording, each bar swings between 80% and 100% of its level as phase
            // animates.
            val level = if (isRecording) amplitude * (0.8f + 0.2f * phase) else amplitude
            // Silent bars still draw at minBarFraction of the height; with the default 0.1 on a 32
            // dp canvas, that is 3.2 dp.
            val barHeight = this.size.height * level.coerceAtLeast(minBarFraction)
            // With 30 bars and progress 0.5, bars 0 to 14 are active, because 14/30 is below 0.5
            // and 15/30 is not.
            val played = index.toFloat() / bars.size < progress
            // A corner radius of half the bar width rounds both ends of each bar.
            drawRoundRect(
                color = if (played) activeColor else inactiveColor,
                topLeft = Offset(barX, centerY - barHeight / 2f),
                size = Size(barWidthPx, barHeight),
                cornerRadius = CornerRadius(barWidthPx / 2f),
            )
        }
    }
}

/**
 * Wraps border with a SolidColor brush built from a single colour.
 */
fun Modifier.withBorder(width: Dp, color: Color, shape: Shape): Modifier =
    border(width, SolidColor(color), shape)

// Approximates an elliptical arc from (x0, y0) to (x1, y1) with cubic Bézier segments.
fun addSvgArc(
    path: Path,
    x0: Double, y0: Double,
    x1: Double, y1: Double,
    a: Double, b: Double, theta: Double,
    isMoreThanHalf: Boolean, isPositiveArc: Boolean,
) {
    // theta is in degrees and is converted to radians for the rotation.
    val thetaRad = theta / 180 * PI
    val cosTheta = cos(thetaRad)
    val sinTheta = sin(thetaRad)
    // The end points are rotated by minus theta and divided by the radii. In this space the
    // ellipse becomes a unit circle, and the center can be found by circle geometry.
    val x0p = (y0 * sinTheta + x0 * cosTheta) / a
    val y0p = (y0 * cosTheta + -x0 * sinTheta) / b
    val x1p = (y1 * sinTheta + x1 * cosTheta) / a
    val y1p = (y1 * cosTheta + -x1 * sinTheta) / b

    // Chord midpoint and squared chord length, both measured in unit-circle space.
    val dx = x0p - x1p
    val dy = y0p - y1p
    val xm = (x0p + x1p) / 2
    val ym = (y0p + y1p) / 2
    val dSq = dy * dy + dx * dx
    // Coincident end points add nothing to the path.
    if (dSq == 0.0) return
    // For a unit circle, (d/2)² + (s·d)² = 1, so disc is the squared offset of the center from the
    // midpoint in chord-length units. For example, d=1 gives disc 0.75 and s ≈ 0.866. A chord
    // longer than the diameter 2 makes disc negative.
    val disc = 1.0 / dSq - 0.25
    if (disc < 0.0) {
        // Radii too small to reach the end point: scale them up and retry.
        val adjust = (sqrt(dSq) / 1.99999).toFloat().toDouble()
        addSvgArc(path, x0, y0, x1, y1, a * adjust, b * adjust, theta, isMoreThanHalf, isPositiveArc)
        return
    }
    val s = sqrt(disc)
    // The center is on the side of the chord given by rotating (dx, dy) by +90° when the large-arc
    // and sweep flags are equal, and on the other side when they differ.
    val cx = if (isMoreThanHalf == isPositiveArc) xm - s * dy else xm + s * dy
    val cy = if (isMoreThanHalf == isPositiveArc) ym + dx * s else ym - dx * s
    // The start angle and the raw sweep are both taken around the found center in unit-circle
    // space, so the raw sweep lies within ±2π.
    val eta0 = atan2(y0p - cy, x0p - cx)
    var sweep = atan2(y1p - cy, x1p - cx) - eta0
    // A sweep against the sweep flag is wrapped by 2π, so a positive arc runs in the
    // increasing-angle direction and a negative one in the decreasing.
    if (isPositiveArc != (sweep >= 0.0)) {
        if (sweep > 0.0) {
            sweep -= 2 * PI
        } else {
            sweep += 2 * PI
        }
    }
    // The center is mapped back by scaling with the radii and then rotating by theta.
    val cxScaled = cx * a
    val cyScaled = cy * b
    val ellipseX = cxScaled * cosTheta - cyScaled * sinTheta
    val ellipseY = cyScaled * cosTheta + cxScaled * sinTheta
    // Each segment spans at most π/4: a sweep of π/2 gives 2 segments and 3π/2 gives 6. A zero
    // sweep gives 0 segments, and the loop adds nothing.
    val segments = ceil(abs(sweep * 4 / PI)).toInt()

    val cosT = cos(thetaRad)
    val sinT = sin(thetaRad)
    val cosEta0 = cos(eta0)
    val sinEta0 = sin(eta0)
    val negA = -a
    val aCosT = negA * cosT
    val bSinT = b * sinT
    val aSinT = negA * sinT
    val bCosT = b * cosT
    val delta = sweep / segments
    // These hold the derivative of the ellipse point with respect to the angle at the segment
    // start. For example, derivX is −a·cosθ·sinη − b·sinθ·cosη.
    var derivY = cosEta0 * bCosT + sinEta0 * aSinT
    var derivX = aCosT * sinEta0 - bSinT * cosEta0
    var startX = x0
    var startY = y0
    var eta1 = eta0
    for (i in 0 until segments) {
        val eta2 = eta1 + delta
        val sinEta2 = sin(eta2)
        val cosEta2 = cos(eta2)
        // Each segment end lies on the ellipse at angle eta2, rotated by theta and offset by the
        // center.
        val endX = a * cosT * cosEta2 + ellipseX - bSinT * sinEta2
        val endY = bCosT * sinEta2 + (a * sinT * cosEta2 + ellipseY)
        val endDerivX = aCosT * sinEta2 - bSinT * cosEta2
        val endDerivY = cosEta2 * bCosT + sinEta2 * aSinT
        val etaDiff = eta2 - eta1
        val tanDiff2 = tan(etaDiff / 2)
        // This alpha scales the tangent vectors. The first control point sits alpha times the
        // start derivative past the start, and the second sits alpha times the end derivative
        // before the end. The cast requires an Android-backed Path, and the curve starts from
        // whatever point the path is already at.
        val alpha = (sqrt(3.0 * tanDiff2 * tanDiff2 + 4) - 1) * sin(etaDiff) / 3
        (path as AndroidPath).internalPath.cubicTo(
            (derivX * alpha + startX).toFloat(),
            (derivY * alpha + startY).toFloat(),
            (endX - alpha * endDerivX).toFloat(),
            (endY - alpha * endDerivY).toFloat(),
            endX.toFloat(),
            endY.toFloat(),
        )
        // The end point and its derivative become the next segment's start, so neighbouring
        // segments share tangents and join smoothly.
        startX = endX
        startY = endY
        eta1 = eta2
        derivY = endDerivY
        derivX = endDerivX
    }
}

/**
 * Compares two Ints by value under the name contentEquals.
 */
fun Int.contentEquals(other: Int): Boolean = this == other

/**
 * Reads the Parcelable under key as the class f.a_2, using the API level to choose the Bundle
 * getter.
 */
fun getParcelableCompat(key: String, bundle: Bundle): Any? {
    if (Build.VERSION.SDK_INT >= 34) {
        // From API 34 the typed getter filters by class.
        return bundle.getParcelable(key, f.a_2::class.java)
    }
    // Below 34, the untyped deprecated getter is used and the class is checked by hand.
    val resultClass = f.a_2::class.java
    @Suppress("DEPRECATION")
    val parcelable = bundle.getParcelable<Parcelable>(key)
    // isInstance is false for null, so both a missing key and a wrong type return null.
    return if (!resultClass.isInstance(parcelable)) null else parcelable
}

// Length of the root prefix of the path (e.g. "/" on Unix, "C:\" on Windows).
fun getRootLength(path: String): Int {
    val sep = java.io.File.separatorChar
    val index = path.indexOf(sep)
    if (index == 0) {
        // Absolute path with UNC root (//server/share on Windows).
        if (path.length > 1 && path[1] == sep) {
            // With the separator '/', "//server/share/x" finds the second separator at index 8 and
            // the third at 14, giving 15 and the root "//server/share/".
            val nextSlash = path.indexOf(sep, 2)
            if (nextSlash >= 0) {
                val nextSep = path.indexOf(sep, nextSlash + 1)
                // Without a separator after the share name, the whole string is the root.
                return if (nextSep >= 0) nextSep + 1 else path.length
            }
        }
        return 1  // Unix root
    }
    // With the separator '\\', "C:\\dir" finds it at index 2 after ':' and returns 3.
    if (index > 0 && path[index - 1] == ':') return index + 1  // Windows drive root
    // Any separator-free string containing ':' counts as entirely root; for example, "C:" gives 2.
    if (index == -1 && path.contains(':')) return path.length   // Bare drive letter (e.g. "C:")
    // Paths such as "a/b" that start with neither a separator nor a drive prefix are relative and
    // have no root.
    return 0
}

/**
 * Shrinks both sides by amount and floors each at zero; 10×4 shrunk by 6 gives 4×0. A negative
 * amount enlarges the size.
 */
fun shrinkSize(size: Size, amount: Float): Size =
    Size(max(0f, size.width - amount), max(0f, size.height - amount))

/**
 * Splits the path at the root length into a root File and one File per name, and returns them as
 * t6.a_2. For example, "/usr/bin" gives root "/" and segments "usr" and "bin".
 */
fun File.toFilePathComponents(): t6.a_2 {
    val path = this.path
    val rootLength = getRootLength(path)
    val root = path.substring(0, rootLength)
    val subPath = path.substring(rootLength)
    // A path that is only a root has no segments. Doubled or trailing separators produce segments
    // with empty names.
    val segments = if (subPath.isEmpty()) emptyList()
    else subPath.split(File.separatorChar).map { File(it) }

    // A relative path gets File("") as its root.
    return t6.a_2(File(root), segments)
}

/**
 * Rebuilds [target] from [nodes]. The target is rewound first and keeps its fill type.
 */
fun drawPathNodes(nodes: List<PathNode>, target: Path) {
    val androidTarget = target as AndroidPath
    // The fill rule is read before the rewind and set again afterwards, so the rebuilt path keeps
    // the target's even-odd or non-zero rule.
    val evenOdd = androidTarget.internalPath.fillType == android.graphics.Path.FillType.EVEN_ODD
    androidTarget.internalPath.rewind()
    androidTarget.fillType = if (evenOdd) PathFillType.EvenOdd else PathFillType.NonZero
    // For an empty list the loop never runs. For the first node, the reflection checks see that
    // node, but the current and control points are still zero, so any reflection is zero.
    var previousNode: PathNode = if (nodes.isEmpty()) PathNode.Close else nodes[0]
    val size = nodes.size
    // The loop tracks the current point, the last control point for reflective commands, and the
    // start of the current subpath, which Close returns to.
    var currentX = 0f
    var currentY = 0f
    var ctrlX = 0f
    var ctrlY = 0f
    var segmentX = 0f
    var segmentY = 0f
    for (index in 0 until size) {
        val node = nodes[index]
        val path = androidTarget.internalPath
        when (node) {
            is PathNode.Close -> {
                // Close moves the tracked point to the subpath start and sets the control point
                // there, so a following reflective command reflects nothing.
                path.close()
                currentX = segmentX
                ctrlX = currentX
                currentY = segmentY
                ctrlY = currentY
            }
            is PathNode.RelativeMoveTo -> {
                // A move also starts a new subpath, so its point becomes the target for the next
                // Close.
                currentX += node.dx
                currentY += node.dy
                path.rMoveTo(node.dx, node.dy)
                segmentX = currentX
                segmentY = currentY
            }
            is PathNode.MoveTo -> {
                currentX = node.x
                currentY = node.y
                path.moveTo(currentX, currentY)
                segmentY = currentY
                segmentX = currentX
            }
            is PathNode.RelativeLineTo -> {
                path.rLineTo(node.dx, node.dy)
                currentX += node.dx
                currentY += node.dy
            }
            is PathNode.LineTo -> {
                currentY = node.y
                // Absolute lines go through the wrapper's lineTo. HorizontalTo keeps currentY and
                // VerticalTo keeps currentX.
                androidTarget.lineTo(node.x, currentY)
                currentX = node.x
            }
            is PathNode.RelativeHorizontalTo -> {
                path.rLineTo(node.dx, 0f)
                currentX += node.dx
            }
            is PathNode.HorizontalTo -> {
                androidTarget.lineTo(node.x, currentY)
                currentX = node.x
            }
            is PathNode.RelativeVerticalTo -> {
                path.rLineTo(0f, node.dy)
                currentY += node.dy
            }
            is PathNode.VerticalTo -> {
                androidTarget.lineTo(currentX, node.y)
                currentY = node.y
            }
            is PathNode.RelativeCurveTo -> {
                path.rCubicTo(node.dx1, node.dy1, node.dx2, node.dy2, node.dx3, node.dy3)
                // The second control point is stored in absolute terms: a start of (10,10) with
                // dx2=5, dy2=0 gives a control point of (15,10).
                ctrlX = node.dx2 + currentX
                ctrlY = node.dy2 + currentY
                currentX += node.dx3
                currentY += node.dy3
            }
            is PathNode.CurveTo -> {
                path.cubicTo(node.x1, node.y1, node.x2, node.y2, node.x3, node.y3)
                ctrlX = node.x2
                ctrlY = node.y2
                currentX = node.x3
                currentY = node.y3
            }
            is PathNode.RelativeReflectiveCurveTo -> {
                val reflectX: Float
                val reflectY: Float
                // The first control point mirrors the previous second control point through the
                // current point. It is given relative to that point, so a current point of (20,10)
                // and control point of (15,10) give (5,0). After a non-curve, the first control
                // point is the current point itself.
                if (previousNode.isCurve) {
                    reflectX = currentX - ctrlX
                    reflectY = currentY - ctrlY
                } else {
                    reflectX = 0f
                    reflectY = 0f
                }
                path.rCubicTo(reflectX, reflectY, node.dx1, node.dy1, node.dx2, node.dy2)
                ctrlX = node.dx1 + currentX
                ctrlY = node.dy1 + currentY
                currentX += node.dx2
                currentY += node.dy2
            }
            is PathNode.ReflectiveCurveTo -> {
                // The mirrored point is computed into currentX and currentY, passed as cubicTo's
                // first control point, and then replaced by the end point.
                if (previousNode.isCurve) {
                    currentX = currentX * 2 - ctrlX
                    currentY = 2 * currentY - ctrlY
                }
                path.cubicTo(currentX, currentY, node.x1, node.y1, node.x2, node.y2)
                ctrlX = node.x1
                ctrlY = node.y1
                currentX = node.x2
                currentY = node.y2
            }
            is PathNode.RelativeArcTo -> {
                // The arc offsets are added to the current point to get the end point. The control
                // point is then set to that end, so a following reflective command reflects
                // nothing.
                val arcEndX = node.arcStartDx + currentX
                val arcEndY = node.arcStartDy + currentY
                addSvgArc(
                    androidTarget,
                    currentX.toDouble(), currentY.toDouble(),
                    arcEndX.toDouble(), arcEndY.toDouble(),
                    node.horizontalEllipseRadius.toDouble(),
                    node.verticalEllipseRadius.toDouble(),
                    node.theta.toDouble(),
                    node.isMoreThanHalf, node.isPositiveArc,
                )
                currentX = arcEndX
                ctrlX = currentX
                currentY = arcEndY
                ctrlY = currentY
            }
            is PathNode.ArcTo -> {
                // arcStartX and arcStartY are used as the arc's absolute end point; the arc starts
                // at the current point.
                addSvgArc(
                    androidTarget,
                    currentX.toDouble(), currentY.toDouble(),
                    node.arcStartX.toDouble(), node.arcStartY.toDouble(),
                    node.horizontalEllipseRadius.toDouble(),
                    node.verticalEllipseRadius.toDouble(),
                    node.theta.toDouble(),
                    node.isMoreThanHalf, node.isPositiveArc,
                )
                currentX = node.arcStartX
                ctrlX = currentX
                currentY = node.arcStartY
                ctrlY = currentY
            }
            is PathNode.RelativeQuadTo -> {
                path.rQuadTo(node.dx1, node.dy1, node.dx2, node.dy2)
                ctrlX = node.dx1 + currentX
                ctrlY = node.dy1 + currentY
                currentX += node.dx2
                currentY += node.dy2
            }
            is PathNode.QuadTo -> {
                path.quadTo(node.x1, node.y1, node.x2, node.y2)
                ctrlX = node.x1
                ctrlY = node.y1
                currentX = node.x2
                currentY = node.y2
            }
            is PathNode.RelativeReflectiveQuadTo -> {
                // Reflection happens only after a quad command. The control point is kept in
                // absolute terms for the next reflection.
                val reflectX = if (previousNode.isQuad) currentX - ctrlX else 0f
                val reflectY = if (previousNode.isQuad) currentY - ctrlY else 0f
                path.rQuadTo(reflectX, reflectY, node.dx, node.dy)
                ctrlX = reflectX + currentX
                ctrlY = reflectY + currentY
                currentX += node.dx
                currentY += node.dy
            }
            is PathNode.ReflectiveQuadTo -> {
                // Mirrors the last control point through the current point: a current point of
                // (10,0) and control point of (5,5) give (15,−5).
                if (previousNode.isQuad) {
                    ctrlX = 2 * currentX - ctrlX
                    ctrlY = 2 * currentY - ctrlY
                } else {
                    ctrlX = currentX
                    ctrlY = currentY
                }
                path.quadTo(ctrlX, ctrlY, node.x, node.y)
                currentX = node.x
                currentY = node.y
            }
            else -> Unit
        }
        // Set after each node, so the isCurve and isQuad checks always look at the immediately
        // preceding command.
        previousNode = node
    }
}
