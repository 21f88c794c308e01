/*
 * Watches one player load and, if it errors or is not ready within 22 seconds, reloads the same
 * URL with its port rewritten. setPendingUrl must be called for each new URL: it records the URL
 * and the current port, clears the one-switch guard and arms the timeout. The timeout is cancelled
 * by READY, ENDED, IDLE or a first frame. It is posted on the player's application looper, so it
 * runs on the same thread as the player callbacks.
 */
package app.media

import android.net.Uri
import android.os.Handler
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import app.log.EventLog
import app.util.AppConstants

class PortSwitchMonitor(
    private val player: ExoPlayer,
    private val kind: String
) : Player.Listener {

    private val timeoutMs = 22_000L
    private val handler = Handler(player.applicationLooper)
    private var currentUrl: String? = null
    private var port: Int = AppConstants.currentPort
    private var switchPending = false

    private val timeoutTask = Runnable { switchToNewPort() }

    fun setPendingUrl(url: String?) {
        cancelTimeout()
        currentUrl = url
        port = AppConstants.currentPort
        switchPending = false
        if (url != null) {
            handler.postDelayed(timeoutTask, timeoutMs)
        }
    }

    fun cancelTimeout() {
        handler.removeCallbacks(timeoutTask)
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        when (playbackState) {
            Player.STATE_READY, Player.STATE_ENDED -> cancelTimeout()
            Player.STATE_IDLE -> cancelTimeout()
        }
    }

    override fun onRenderedFirstFrame() {
        cancelTimeout()
    }

    override fun onPlayerError(error: PlaybackException) {
        switchToNewPort()
    }

    fun switchToNewPort() {
        cancelTimeout()
        val url = currentUrl ?: return
        // At most one switch happens per set URL. The guard stays set even when the switch is
        // skipped below, so later errors do nothing until setPendingUrl runs again.
        if (switchPending) return
        switchPending = true

        // Continues when the flag is enabled or the app port has changed since the URL was set;
        // otherwise nothing is logged or reloaded.
        val shouldNotify = AppConstants.isEnabled("media_playback") || AppConstants.currentPort != port
        if (!shouldNotify) return

        EventLog.writeEvent("media.playback_port_switch", "warn", mapOf(
            "kind" to kind,
            "port" to AppConstants.currentPort
        ))

        val newUrl = AppConstants.rewritePort(url)
        player.setMediaItem(MediaItem.fromUri(Uri.parse(newUrl)))
        player.prepare()
        player.playWhenReady = true
    }
}
