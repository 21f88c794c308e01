/*
 * Plays a video URL inside a full-screen black dialog. One ExoPlayer is built and started for each
 * URL, shown through an embedded PlayerView, and released by a DisposableEffect keyed on that same
 * player. The back gesture and the close button both call onDismiss, so the caller must remove the
 * dialog from composition for the player to be released.
 */
package com.midedor.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.midedor.app.media.ExoPlayerCacheHolder
import com.midedor.app.media.ExoPlayerPerfListener
import com.midedor.app.network.networkType
import com.midedor.shared.jobs.metrics.PerfMetricsCollector
import org.koin.compose.koinInject

@Composable
fun FullscreenVideoDialog(
    url: String,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val perfCollector = koinInject<PerfMetricsCollector>()
    // Keyed on url, so a new URL builds a new player. The DisposableEffect key then changes too,
    // which releases the old player.
    val exoPlayer = remember(url) {
        // low-latency buffer + cache-aware
        val builder = ExoPlayer.Builder(context)
            .setLoadControl(ExoPlayerCacheHolder.lowLatencyLoadControl())
        val cacheFactory = ExoPlayerCacheHolder.cacheDataSourceFactory()
        // When no cache factory is available, the builder keeps its default media source factory
        // and playback runs without the cache.
        if (cacheFactory != null) {
            builder.setMediaSourceFactory(DefaultMediaSourceFactory(cacheFactory))
        }
        val player = builder.build()
        player.addAnalyticsListener(
            ExoPlayerPerfListener(perfCollector) { context.networkType() },
        )
        player.setMediaItem(MediaItem.fromUri(url))
        player.prepare()
        // Воспроизведение стартует сразу, на полной громкости плеера.
        player.volume = 1f
        player.playWhenReady = true
        player
    }

    DisposableEffect(exoPlayer) {
        // A released player cannot be used again, which is why the effect key must match the
        // remember key.
        onDispose { exoPlayer.release() }
    }

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black),
            contentAlignment = Alignment.TopStart,
        ) {
            AndroidView(
                factory = { ctx ->
                    PlayerView(ctx).apply {
                        player = exoPlayer
                        useController = true
                        // Next and previous are hidden because only one media item is ever set.
                        setShowNextButton(false)
                        setShowPreviousButton(false)
                        // FIT keeps the video's aspect ratio and letterboxes it on the black
                        // background.
                        resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                    }
                },
                update = { view -> view.player = exoPlayer },
                modifier = Modifier.fillMaxSize(),
            )
            IconButton(
                onClick = onDismiss,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(16.dp),
            ) {
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = "Закрыть",
                    tint = Color.White,
                )
            }
        }
    }
}
