/*
 * Chat bubbles for video messages: a round one that plays inline and a rectangular one that opens
 * elsewhere. Round bubbles all play through the one ExoPlayer from LocalSharedExoPlayer. Loading a
 * new item in that player triggers a media-item transition, which puts every other round bubble
 * back to Idle through its listener. URLs pass through normalizeMediaUrl both when loading and
 * when matching the player's current item. Both bubble types share one preview, status overlay and
 * duration badge. Taps only act once the media is READY and has a non-blank URL.
 */
package com.midedor.app.ui.chat.bubble

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
import coil.decode.VideoFrameDecoder
import coil.request.ImageRequest
import com.midedor.designsystem.CalmColors
import com.midedor.shared.domain.model.MediaStatus

/**
 * The one ExoPlayer the chat room shares between all video bubbles; null outside a chat room.
 */
val LocalSharedExoPlayer = staticCompositionLocalOf<ExoPlayer?> { null }

/**
 * The media reference used both for loading and for matching the shared player's current item;
 * surrounding whitespace from the server is dropped.
 */
internal fun normalizeMediaUrl(url: String): String = url.trim()

/**
 * Round video message. A tap steps Idle → playing muted → playing with sound → Idle on the shared
 * player; a long press calls [onLongClick]. While the server still transcodes, a spinner shows;
 * a failed transcode offers [onRetry] when given.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun VideoCircleContent(
    messageId: String,
    mediaUrl: String?,
    duration: String,
    mediaStatus: MediaStatus = MediaStatus.READY,
    thumbnailUrl: String? = null,
    onLongClick: () -> Unit = {},
    onRetry: (() -> Unit)? = null,
) {
    // With no player provided, taps do nothing and only the preview is ever drawn.
    val sharedPlayer = LocalSharedExoPlayer.current
    // A null or blank URL becomes null, which also makes the bubble not ready.
    val normalizedUrl = mediaUrl?.let { normalizeMediaUrl(it) }?.takeIf { it.isNotBlank() }
    // Keyed by messageId, so a bubble composed for a different message starts again at Idle.
    var state by remember(messageId) { mutableStateOf(CircleVideoState.Idle) }

    // Another bubble taking the shared player puts this one back to Idle; leaving composition
    // pauses the player if it still plays this video.
    DisposableEffect(sharedPlayer, normalizedUrl) {
        val listener = object : Player.Listener {
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                // Any other item, or no item at all, resets this bubble. Its own URL matches
                // because MediaItem.fromUri below gets the same normalized string.
                if (mediaItem?.localConfiguration?.uri?.toString() != normalizedUrl) {
                    state = CircleVideoState.Idle
                }
            }
        }
        sharedPlayer?.addListener(listener)
        val pauseOnDispose = VideoCircleDisposable(sharedPlayer, normalizedUrl)
        // This runs when the player or URL key changes, and when the bubble leaves composition.
        // The old listener is removed before a new effect adds its own.
        onDispose {
            sharedPlayer?.removeListener(listener)
            pauseOnDispose.dispose()
        }
    }

    // PROCESSING, FAILED, or a missing URL leave the bubble not ready. Taps then return early,
    // while a long press still works.
    val ready = mediaStatus == MediaStatus.READY && normalizedUrl != null
    Box(
        modifier = Modifier
            .testTag("video_circle_$messageId")
            .size(200.dp)
            .clip(CircleShape)
            .background(CalmColors.Border.copy(alpha = 0.4f))
            .combinedClickable(
                onClick = {
                    if (!ready || sharedPlayer == null || normalizedUrl == null) return@combinedClickable
                    state = when (state) {
                        CircleVideoState.Idle -> {
                            // Swapping in this item replaces whatever another bubble was playing.
                            // setMediaItem starts from the default position, so playback always
                            // begins at the start.
                            sharedPlayer.setMediaItem(MediaItem.fromUri(normalizedUrl))
                            sharedPlayer.prepare()
                            sharedPlayer.volume = 0f
                            sharedPlayer.playWhenReady = true
                            // The first tap always plays muted, and sound needs a second tap.
                            CircleVideoState.PlayingMuted
                        }
                        CircleVideoState.PlayingMuted -> {
                            sharedPlayer.volume = 1f
                            CircleVideoState.PlayingUnmuted
                        }
                        // Pauses and mutes, but leaves the item loaded. The next tap from Idle
                        // loads it again from the start.
                        CircleVideoState.PlayingUnmuted -> {
                            sharedPlayer.playWhenReady = false
                            sharedPlayer.volume = 0f
                            CircleVideoState.Idle
                        }
                    }
                },
                onLongClick = onLongClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The live PlayerView appears only while this bubble is playing. Otherwise the static
        // preview is drawn in its place.
        if (state != CircleVideoState.Idle && sharedPlayer != null) {
            AndroidView(
                factory = { ctx ->
                    PlayerView(ctx).apply {
                        // Hides the player's built-in controls. Zoom resize mode fills the circle
                        // and crops the video's edges.
                        useController = false
                        resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                    }
                },
                update = { view -> view.player = sharedPlayer },
                onRelease = { view -> view.player = null },
                modifier = Modifier.fillMaxSize(),
            )
        } else {
            VideoPreview(normalizedUrl, thumbnailUrl)
        }
        // The play icon shows only in Idle. A spinner or error badge still shows while playing if
        // the status says so.
        VideoStatusOverlay(
            mediaStatus = mediaStatus,
            showPlay = state == CircleVideoState.Idle,
            onRetry = onRetry,
        )
        // A muted badge near the top shows that a second tap turns the sound on.
        if (state == CircleVideoState.PlayingMuted) {
            Icon(
                Icons.Filled.VolumeOff,
                contentDescription = "Без звука",
                modifier = Modifier.align(Alignment.TopCenter).padding(top = 14.dp).size(18.dp),
                tint = Color.White,
            )
        }
        // The duration string is shown as given; nothing here formats it.
        DurationBadge(duration, Modifier.align(Alignment.BottomCenter).padding(bottom = 12.dp))
    }
}

/**
 * Rectangular video message: preview frame sized by the media's aspect ratio, a tap opens
 * fullscreen ([onClick]), a long press calls [onLongClick].
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun VideoRectangleContent(
    mediaUrl: String?,
    duration: String,
    mediaWidth: Int? = null,
    mediaHeight: Int? = null,
    onClick: () -> Unit = {},
    onLongClick: () -> Unit = {},
    mediaStatus: MediaStatus = MediaStatus.READY,
    thumbnailUrl: String? = null,
    onRetry: (() -> Unit)? = null,
    messageId: String = "",
) {
    // The same normalization as the round bubble: a blank URL becomes null and counts as not
    // ready.
    val normalizedUrl = mediaUrl?.let { normalizeMediaUrl(it) }?.takeIf { it.isNotBlank() }
    // Unknown dimensions give 16:9; extreme ratios are held between 9:16 and 16:9.
    val ratio = if (mediaWidth != null && mediaHeight != null && mediaWidth > 0 && mediaHeight > 0) {
        (mediaWidth.toFloat() / mediaHeight).coerceIn(9f / 16f, 16f / 9f)
    } else 16f / 9f
    // Without READY and a URL the tap is ignored, but a long press still calls onLongClick.
    val ready = mediaStatus == MediaStatus.READY && normalizedUrl != null
    val shape = RoundedCornerShape(12.dp)
    Box(
        modifier = Modifier
            .testTag("video_rectangle_$messageId")
            .width(240.dp)
            .aspectRatio(ratio)
            .clip(shape)
            .background(Color.Black.copy(alpha = 0.85f))
            .combinedClickable(
                onClick = { if (ready) onClick() },
                onLongClick = onLongClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        VideoPreview(normalizedUrl, thumbnailUrl)
        VideoStatusOverlay(mediaStatus = mediaStatus, showPlay = true, onRetry = onRetry)
        DurationBadge(duration, Modifier.align(Alignment.BottomEnd).padding(8.dp))
    }
}

/** Thumbnail when the server gave one, else a frame decoded from the video itself. */
@Composable
private fun VideoPreview(videoUrl: String?, thumbnailUrl: String?) {
    // The context is needed only to build the Coil request for a video frame.
    val context = LocalContext.current
    // A non-blank thumbnail URL wins. Otherwise the request decodes a frame from the video with
    // VideoFrameDecoder and cross-fades it in.
    val model: Any? = when {
        !thumbnailUrl.isNullOrBlank() -> thumbnailUrl
        videoUrl != null -> ImageRequest.Builder(context)
            .data(videoUrl)
            .decoderFactory(VideoFrameDecoder.Factory())
            .crossfade(true)
            .build()
        else -> null
    }
    // With neither source nothing is drawn, and the bubble's own background shows through.
    if (model != null) {
        AsyncImage(
            model = model,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
    }
}

/**
 * Draws the centered status layer. PROCESSING shows a spinner and FAILED shows a retry or error
 * badge. READY shows a play button only when showPlay is true, and nothing otherwise.
 */
@Composable
private fun VideoStatusOverlay(
    mediaStatus: MediaStatus,
    showPlay: Boolean,
    onRetry: (() -> Unit)?,
) {
    when (mediaStatus) {
        MediaStatus.PROCESSING -> CircularProgressIndicator(
            modifier = Modifier.size(32.dp),
            color = Color.White,
            strokeWidth = 3.dp,
        )
        // With onRetry the badge is clickable and shows a refresh icon. Without it the badge shows
        // a plain error icon and is not clickable.
        MediaStatus.FAILED -> Box(
            modifier = Modifier
                .size(44.dp)
                .clip(CircleShape)
                .background(Color.Black.copy(alpha = 0.55f))
                .then(if (onRetry != null) Modifier.clickable(onClick = onRetry) else Modifier),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                if (onRetry != null) Icons.Filled.Refresh else Icons.Filled.ErrorOutline,
                contentDescription = if (onRetry != null) "Повторить" else "Ошибка загрузки",
                modifier = Modifier.size(24.dp),
                tint = CalmColors.Error,
            )
        }
        // The READY play button is only an icon; the tap is handled by the bubble around it.
        MediaStatus.READY -> if (showPlay) {
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(Color.Black.copy(alpha = 0.45f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Filled.PlayArrow, contentDescription = "Воспроизвести", modifier = Modifier.size(28.dp), tint = Color.White)
            }
        }
    }
}

/**
 * A duration label in a small, dark, rounded pill. The caller's modifier comes first, so its
 * alignment and padding sit outside the clip and background.
 */
@Composable
private fun DurationBadge(duration: String, modifier: Modifier) {
    Text(
        text = duration,
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(Color.Black.copy(alpha = 0.5f))
            .padding(horizontal = 6.dp, vertical = 2.dp),
        color = Color.White,
        fontSize = 11.sp,
    )
}
