/*
 * Plays one chat voice message at a time through a single shared player held in a singleton.
 * playOrToggle stops any earlier playback and records the message, URL and context. startPlayback
 * then rewrites the URL, marks the message pending, builds the player on the main looper thread
 * and arms a 22-second timer. When that timer fires, resumeOrSwitch either retries once with a
 * fresh player or clears everything and shows a toast through showError. The StateFlows publish
 * the current and pending message ids, volume and speed, and stop, showError and release reset the
 * shared fields before the next start.
 */
package app.media

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import app.config.AppConstants
import app.log.EventLog
import f2.B_2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import m2.n_2
import V1.U_2
import V1.K_2

object ChatAudioPlayer {
    /**
     * Only one player exists at a time, and release nulls it together with currentItem before
     * tearing the old one down.
     */
    private var player: B_2? = null
    private var currentItem: ChatAudioPlayerListener? = null
    private var currentUrl: String? = null
    private var currentMessageId: String? = null
    private var appContext: Context? = null

    /**
     * Set when resumeOrSwitch retries, and reset only by playOrToggle and stop, so each requested
     * message gets at most one retry.
     */
    private var isSwitching = false
    private val mainHandler = Handler(Looper.getMainLooper())
    private val timeoutHandler = Handler(Looper.getMainLooper())
    private var timeoutTask: Runnable? = null
    /**
     * Holds AppConstants.mode as captured in playOrToggle, and resumeOrSwitch treats a different
     * current mode as a reason to retry.
     */
    private var port = AppConstants.mode

    internal val currentMessageIdFlow    = MutableStateFlow<String?>(null)
    val currentMessageIdState: StateFlow<String?> = currentMessageIdFlow.asStateFlow()
    /**
     * Holds the id from startPlayback until stop, showError or a failed play clears it, and
     * playOrToggle ignores repeat requests for this id.
     */
    internal val pendingMessageIdFlow    = MutableStateFlow<String?>(null)
    val pendingMessageIdState: StateFlow<String?> = pendingMessageIdFlow.asStateFlow()
    private val volumeFlow = MutableStateFlow(0f)
    val volumeState: StateFlow<Float> = volumeFlow.asStateFlow()
    private val speedFlow = MutableStateFlow(1.0f)
    val speedState: StateFlow<Float> = speedFlow.asStateFlow()
    internal var refreshJob: Job? = null
    internal var scope = CoroutineScope(
        G6.A.d() + Dispatchers.Default)
    private var prefs: SharedPreferences? = null


    @Synchronized
    fun playOrToggle(context: Context, messageId: String, url: String) {
        // On this toggle path the call ends with stop only when l0() runs and h0.m is 0
        // afterwards. Every other case continues to the pending check and a full restart.
        if (currentMessageIdFlow.value == messageId && player != null) {
            val p = player!!
            if (p.L() == 3 && p.K()) {
                p.l0()
                if (p.h0.m == 0) { stop(); return }
            }
        }

        if (pendingMessageIdFlow.value == messageId) return

        // Clears the previous timer, player and flows before the new fields are set, because stop
        // also nulls appContext.
        stop()

        currentUrl = url
        currentMessageId = messageId
        appContext = context.applicationContext
        port = AppConstants.mode
        isSwitching = false
        startPlayback(messageId, url)
    }

    @Synchronized
    private fun startPlayback(messageId: String, rawUrl: String) {
        val mediaPath = Regex("^https?://(?:minio|localhost|127\\.0\\.0\\.1)(?::\\d+)?/(.+)$")
            .find(rawUrl)?.groupValues?.get(1)
        val url = if (mediaPath != null)
            AppConstants.resolveUrl("https://media.example/media/$mediaPath")
        else
            AppConstants.resolveUrl(rawUrl)
        pendingMessageIdFlow.value = messageId
        // play always runs on the main looper thread. When it is posted from another thread, it
        // runs later and outside this object's lock.
        val isMainThread = Looper.myLooper() == Looper.getMainLooper()
        if (isMainThread) {
            play(messageId, url)
        } else {
            mainHandler.post { play(messageId, url) }
        }
        // The previous timer is removed first, so only one resumeOrSwitch is pending. Unless
        // cancelTimeout removes it, that call fires 22 seconds after this point.
        cancelTimeout()
        val task = Runnable { resumeOrSwitch(messageId) }
        timeoutTask = task
        timeoutHandler.postDelayed(task, 22000L)
    }

    private fun play(messageId: String, url: String) {
        try {
            // Without appContext the thrown IllegalStateException lands in the catch below, and
            // showError then gets null, so no toast appears.
            val ctx = appContext ?: error(
                "ChatAudioPlayer: no context (playOrToggle not called)")
            val builder = f2.m_2(ctx)
            builder.b(VideoCacheManager.createLoadControl())
            val audioAttributes = V1.g_2(1)
            Y1.c_2.n(!builder.u)
            builder.j = audioAttributes
            builder.k = true
            VideoCacheManager.listener?.let { builder.c(n_2(it)) }
            val newPlayer = builder.a()
            player = newPlayer

            val item = ChatAudioPlayerListener(messageId, url)
            currentItem = item
            newPlayer.m.a(item)

            // The speed in speedFlow carries over to every new player, and the default of 1.0
            // skips the Z call.
            val speed = speedFlow.value
            if (speed != 1.0f) newPlayer.Z(U_2(speed))
            newPlayer.t(K_2.c(url))
            newPlayer.Y(true)
            newPlayer.S()
        } catch (e: Exception) {
            Log.e("ChatAudioPlayer", "Failed to start audio (exo build): ${e.message}", e)
            cancelTimeout()
            pendingMessageIdFlow.value = null
            release()
            showError(appContext)
        }
    }

    internal fun cancelTimeout() {
        timeoutTask?.let { timeoutHandler.removeCallbacks(it) }
        timeoutTask = null
    }

    private fun showError(context: Context?) {
        resetVolume()
        currentMessageIdFlow.value = null
        pendingMessageIdFlow.value = null
        release()
        currentUrl = null
        currentMessageId = null
        context?.let {
            Toast.makeText(it, "Не удалось воспроизвести аудио", Toast.LENGTH_SHORT).show()
        }
    }

    @Synchronized
    fun stop() {
        cancelTimeout()
        currentUrl = null
        currentMessageId = null
        appContext = null
        isSwitching = false
        resetVolume()
        release()
        currentMessageIdFlow.value = null
        pendingMessageIdFlow.value = null
    }

    // Retries the current message once if media playback is enabled or the port changed; otherwise shows the error.
    @Synchronized
    fun resumeOrSwitch(messageId: String) {
        cancelTimeout()
        val url = currentUrl
        val ctx = appContext
        // A retry happens only for the message still recorded, and only once. The retry's new
        // timer, armed by startPlayback, finds isSwitching true and ends in showError.
        if (url != null && ctx != null && currentMessageId == messageId && !isSwitching) {
            isSwitching = true

            val hasPending    = AppConstants.isEnabled("media_playback")
            val modeChanged = AppConstants.mode != port
            if (!hasPending && !modeChanged) { showError(ctx); return }

            EventLog.eventLog("media.playback_port_switch", "warn",
                mapOf("kind" to "voice", "port" to AppConstants.mode))
            resetVolume()
            release()
            currentMessageIdFlow.value = null
            startPlayback(messageId, url)
            return
        }
        // Stale timers also end here, for example after the message changed or stop cleared the
        // URL. With a null context no toast is shown.
        showError(ctx)
    }

    /**
     * Fields are cleared before teardown, so a later call returns early. The old player is torn
     * down on the main looper thread, and any exception is swallowed.
     */
    internal fun release() {
        val p    = player
        val item = currentItem
        player        = null
        currentItem   = null
        if (p == null) return
        if (Looper.myLooper() == Looper.getMainLooper()) {
            try {
                item?.let { p.U(it) }
                p.e0()
                p.T()
            } catch (_: Exception) { }
        } else {
            mainHandler.post {
                try {
                    item?.let { p.U(it) }
                    p.e0()
                    p.T()
                } catch (_: Exception) { }
            }
        }
    }

    /**
     * Cancels refreshJob and returns volumeState to its initial 0. It is called from stop,
     * showError and the retry path.
     */
    internal fun resetVolume() {
        refreshJob?.cancel(); refreshJob = null
        volumeFlow.value = 0f
    }
}
