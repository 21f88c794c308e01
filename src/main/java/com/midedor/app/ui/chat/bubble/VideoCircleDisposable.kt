package com.midedor.app.ui.chat.bubble

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

/**
 * При dispose ставит общий плеер на паузу, если он всё ещё играет это видео.
 */
internal class VideoCircleDisposable(
  private val sharedPlayer: ExoPlayer?,
  private val normalizedUrl: String?,
) : DisposableEffectResult {
  override fun dispose() {
    // An empty string when nothing is loaded, so a null normalizedUrl never matches and no pause
    // happens.
    val currentUri = sharedPlayer?.currentMediaItem?.localConfiguration?.uri?.toString() ?: ""
    if (currentUri == normalizedUrl) sharedPlayer?.playWhenReady = false
  }
}
