package com.midedor.app.media

import android.content.Context
import android.content.SharedPreferences
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.util.Log
import android.widget.Toast
import com.midedor.app.monitoring.MediaUploadBreadcrumbs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

object ChatAudioPlayer {
    private var player: MediaPlayer? = null
    private val _currentlyPlayingId = MutableStateFlow<String?>(null)
    val currentlyPlayingId: StateFlow<String?> = _currentlyPlayingId.asStateFlow()

    /** messageId currently buffering (between prepareAsync and onPrepared). */
    private val _preparingId = MutableStateFlow<String?>(null)
    val preparingId: StateFlow<String?> = _preparingId.asStateFlow()

    /** Playback progress 0..1, updated while a track is playing.
     *  Reset to 0 on stop, completion, or error.
     */
    private val _playbackProgress = MutableStateFlow(0f)
    val playbackProgress: StateFlow<Float> = _playbackProgress.asStateFlow()

    // -----------------------------------------------------------------------
    // Playback rate — cycles 1.0 → 1.5 → 2.0 → 1.0 on each tap. Persisted via
    // SharedPreferences and applied live to any active MediaPlayer. The
    // setter only touches `playbackParams.setSpeed()`, never stops/restarts.
    // -----------------------------------------------------------------------
    private val _playbackRate = MutableStateFlow(1f)
    val playbackRate: StateFlow<Float> = _playbackRate.asStateFlow()

    private const val KEY_RATE = "playback_rate"
    private const val TAG = "ChatAudioPlayer"

    // Coroutine scope for playback progress polling.
    // SupervisorJob ensures a single failure doesn't cancel the entire scope.
    private var playerScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var progressJob: Job? = null

    /**
     * Restores the user's last picked rate. Safe to call again — no-op
     * after the first bind.
     */
    fun bindPrefs(context: Context) {
        if (prefs != null) return
        prefs = context.applicationContext
            .getSharedPreferences("chat_audio", Context.MODE_PRIVATE)
        // A stored value outside 0.5..2.0 is clamped; with no prefs the rate stays at 1.0.
        _playbackRate.value = prefs?.getFloat(KEY_RATE, 1f)?.coerceIn(0.5f, 2.0f) ?: 1f
    }

    private var prefs: SharedPreferences? = null

    /**
     * Cycle through the three supported rates (1.0 / 1.5 / 2.0) and persist.
     * Applied immediately to the live player if one exists — never re-starts
     * the current track.
     */
    fun cyclePlaybackRate() {
        val current = _playbackRate.value
        // Midpoint thresholds let a stored rate that is not exactly 1.0, 1.5 or 2.0 still advance.
        // A clamped 0.5 goes to 1.5, 1.5 goes to 2.0, and 2.0 wraps back to 1.0.
        val next = when {
            current < 1.25f -> 1.5f
            current < 1.75f -> 2.0f
            else -> 1f
        }
        _playbackRate.value = next
        prefs?.edit()?.putFloat(KEY_RATE, next)?.apply()
        applyRateToLivePlayer(next)
    }

    private fun applyRateToLivePlayer(rate: Float) {
        synchronized(this) {
            val mp = player ?: return
            // The rate is applied only once playback has started. A track still buffering picks up
            // the current rate in its prepared listener instead.
            if (_currentlyPlayingId.value == null) return
            try {
                mp.playbackParams = mp.playbackParams.setSpeed(rate)
            } catch (e: IllegalStateException) {
                // Player was released between active-check and param-apply.
                Log.w(TAG, "setPlaybackParams on dead MediaPlayer: ${e.message}")
            }
        }
    }

    /**
     * Flow that emits the current playback position as a 0..1 fraction
     * every ~50 ms while a [MediaPlayer] is active. Keeps polling until the
     * collecting coroutine is cancelled.
     */
    fun progressFlow(): Flow<Float> = flow {
        while (currentCoroutineContext().isActive) {
            // This locks the same monitor as the @Synchronized methods, so a poll never overlaps
            // stop(), seekTo() or a rate change.
            val ratio: Float? = synchronized(this@ChatAudioPlayer) {
                val mp = player
                if (mp != null && _currentlyPlayingId.value != null) {
                    try {
                        // A duration of 0 or -1 becomes 1 to avoid dividing by zero, and the clamp
                        // then pins the ratio to 1. For example, 15000 ms of 60000 ms gives 0.25.
                        val duration = mp.duration.coerceAtLeast(1)
                        val position = mp.currentPosition
                        (position.toFloat() / duration).coerceIn(0f, 1f)
                    } catch (e: IllegalStateException) {
                        // Player was released mid-poll — skip this tick
                        null
                    }
                } else {
                    null
                }
            }
            if (ratio != null) {
                emit(ratio)
            }
            // The delay is also the cancellation point that ends the loop when the polling job is
            // cancelled.
            delay(50)
        }
    }

    private fun startProgressPolling() {
        // Cancelling first keeps a single collector writing to playbackProgress.
        stopProgressPolling()
        // release() cancels the scope, so a later track would otherwise launch into a dead scope
        // and never report progress.
        resetScopeIfCancelled()
        progressJob = playerScope.launch {
            progressFlow().collect { fraction ->
                _playbackProgress.value = fraction
            }
        }
    }

    private fun stopProgressPolling() {
        progressJob?.cancel()
        progressJob = null
        _playbackProgress.value = 0f
    }

    /**
     * Normalize voice note URL so it is always accessible from the device.
     *
     * Internal hosts are rewritten to the public media base:
     *   http(s)://minio:9000/<rest>  →  <public base>/<rest>
     *   http(s)://localhost:9000/<rest> → same
     *   http(s)://127.0.0.1:9000/<rest> → same
     */
    private const val PUBLIC_MEDIA_BASE = "https://media-host.example/media"

    private fun normalizeUrl(url: String): String {
        // Internal MinIO hosts (port 9000) → public /media path; other ports, such as the app's own
        // server on this machine, are used as they are.
        val dockerHostRegex = Regex("""^https?://(?:minio|localhost|127\.0\.0\.1):9000/(.+)$""")
        val dockerMatch = dockerHostRegex.matchEntire(url)
        if (dockerMatch != null) {
            return "$PUBLIC_MEDIA_BASE/${dockerMatch.groupValues[1]}"
        }

        return url
    }

    /**
     * Start playback if not already playing [messageId], otherwise stop.
     * Switches playback between different messages.
     */
    @Synchronized
    fun playOrToggle(messageId: String, url: String, context: Context) {
        // A second tap stops the track only while it is actually playing; any other state falls
        // through to a fresh start.
        if (_currentlyPlayingId.value == messageId && player?.isPlaying == true) {
            stop()
            return
        }
        // Already preparing this message — tapping again should not start
        // a duplicate MediaPlayer nor trigger a re-download.
        if (_preparingId.value == messageId) return

        // The previous player is released before a new one is built, so at most one MediaPlayer
        // exists.
        stop()

        val resolvedUrl = normalizeUrl(url)
        Log.d(TAG, "playOrToggle id=$messageId url=$resolvedUrl (orig=$url)")

        try {
            _preparingId.value = messageId
            val mp = MediaPlayer()
            player = mp
            mp.setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .build()
            )
            mp.setDataSource(resolvedUrl)
            mp.setOnPreparedListener {
                _preparingId.value = null
                // Apply the user's chosen rate before the first sample plays.
                val rate = _playbackRate.value
                // 1.0 is the player's default speed, so no call is needed.
                if (rate != 1f) {
                    try {
                        mp.playbackParams = mp.playbackParams.setSpeed(rate)
                    } catch (e: IllegalStateException) {
                        Log.w(TAG, "setPlaybackParams at prepare: ${e.message}")
                    }
                }
                mp.start()
                // The id is set only after start(), so seek, position and rate calls ignore a
                // player that is still buffering.
                _currentlyPlayingId.value = messageId
                startProgressPolling()
            }
            mp.setOnCompletionListener {
                stopProgressPolling()
                _currentlyPlayingId.value = null
                _preparingId.value = null
                releasePlayer()
            }
            mp.setOnErrorListener { _, what, extra ->
                Log.e(TAG, "Play error: what=$what extra=$extra url=$resolvedUrl")
                MediaUploadBreadcrumbs.warn(
                    "media.download_failed",
                    mapOf("what" to what, "extra" to extra, "type" to "voice")
                )
                stopProgressPolling()
                _currentlyPlayingId.value = null
                _preparingId.value = null
                releasePlayer()
                Toast.makeText(context.applicationContext, "Не удалось воспроизвести аудио", Toast.LENGTH_SHORT).show()
                // Returning true marks the error as handled, so the completion listener is not
                // called afterwards.
                true
            }
            mp.prepareAsync()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start audio: ${e.message}", e)
            // Clearing the preparing id lets the same message be tapped again after a failure.
            _preparingId.value = null
            releasePlayer()
            Toast.makeText(context.applicationContext, "Не удалось воспроизвести аудио", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Current playback position in whole seconds (0-based, rounded down).
     * Returns -1 if nothing is playing.
     */
    @Synchronized
    fun getCurrentPositionSec(): Long {
        // -1 means nothing is playing or the player was already released.
        val mp = player ?: return -1
        if (_currentlyPlayingId.value == null) return -1
        return try {
            (mp.currentPosition / 1000L).coerceAtLeast(0L)
        } catch (e: IllegalStateException) {
            -1
        }
    }

    /**
     * Seek to a position within the currently playing track.
     * [fraction] is 0.0 (start) to 1.0 (end).
     * Only takes effect if a [MediaPlayer] is active.
     */
    @Synchronized
    fun seekTo(fraction: Float) {
        val mp = player ?: return
        if (_currentlyPlayingId.value == null) return
        try {
            val duration = mp.duration.coerceAtLeast(1)
            // For example, fraction 0.5 of a 90000 ms track seeks to 45000 ms.
            val posMs = (fraction.coerceIn(0f, 1f) * duration).toInt()
            mp.seekTo(posMs)
            // Reflect the seek immediately in the state without waiting
            // for the next 50 ms progress tick.
            _playbackProgress.value = fraction.coerceIn(0f, 1f)
        } catch (e: IllegalStateException) {
            // Player was released — ignore
        }
    }

    @Synchronized
    fun stop() {
        stopProgressPolling()
        try {
            // stop() is attempted only while playing. Its failures are ignored because the player
            // is released right after either way.
            player?.takeIf { it.isPlaying }?.stop()
        } catch (e: Exception) {}
        releasePlayer()
        _currentlyPlayingId.value = null
        _preparingId.value = null
    }

    @Synchronized
    fun release() {
        stop()
        // Cancelling the scope is undone by resetScopeIfCancelled() on the next track, so the
        // player stays usable after release().
        playerScope.cancel()
    }

    private fun resetScopeIfCancelled() {
        if (!playerScope.isActive) {
            playerScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        }
    }

    private fun releasePlayer() {
        try { player?.release() } catch (e: Exception) {}
        player = null
    }
}
