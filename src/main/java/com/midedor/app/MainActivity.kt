package com.midedor.app

import android.Manifest
import android.content.Intent
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.fragment.app.Z_2
import app.media.ChatAudioPlayer
import app.push.PushTokenRegistration
import keepalive.CoroutineBuilder
import c.G_2
import c.H_2
import c.o_2
import c.q_2
import c.r
import c.s
import c.t_2
import c.u_2
import com.midedor.app.service.WsKeepAliveService
import compose.e_2
import session.AppSession
import j1.f_2
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import s1.c_2
import s1.d_2

class MainActivity : o_2() {

    /**
     * Companion state is shared by every MainActivity instance in the process.
     */
    companion object {
        /** Buffer for routes delivered via onNewIntent. */
        val pendingRoutes: MutableSharedFlow<app.model.ConsentState> = MutableSharedFlow(extraBufferCapacity = 1)
        /** Reset at the start of every onCreate. */
        val created = AtomicBoolean(false)

        /**
         * Parse an Intent into a route, or null.
         *
         * Two shapes are accepted:
         *  1. [Push notification]: `notification_type` is one of the known notification
         *     types + the matching id extras.
         *  2. [Deep link]: `Intent.ACTION_VIEW` with a `messenger.example/chat/<channelId>(#msg-<id>)?`
         *     URI.
         */
        fun parseIntentRoute(intent: Intent?): app.model.ConsentState? {
            if (intent == null) return null

            // Deep-link branch.
            if (intent.action == Intent.ACTION_VIEW) {
                val data = intent.data
                if (data != null && data.host.equals("messenger.example", ignoreCase = true)) {
                    val segs = data.pathSegments
                    // Any path segments after the channel id are ignored.
                    if (segs.size >= 2 && segs[0].equals("chat", ignoreCase = true)) {
                        val channelId = segs[1]
                        // Only the length (36) and the character set (hex digits and '-') are
                        // checked.
                        if (channelId.matches(Regex("^[0-9a-fA-F-]{36}$"))) {
                            // For example, "#msg-abc" gives "abc". A missing or invalid message
                            // fragment still routes to the channel, with a null message id.
                            val rawMsg = data.fragment?.takeIf { it.startsWith("msg-") }
                                ?.removePrefix("msg-")
                                ?.takeIf { it.isNotBlank() && it.matches(Regex("^[0-9a-zA-Z_-]{1,64}$")) }
                            return app.model.ChatRoom(channelId, rawMsg)
                        }
                    }
                }
            }

            // Push branch.
            val type = intent.getStringExtra("notification_type") ?: return null
            return when (type) {
                "new_post", "comment_reply" -> {
                    val postId = intent.getStringExtra("notification_post_id")
                        ?.takeIf { it.isNotEmpty() && it.matches(Regex("^[0-9a-zA-Z_-]{1,64}$")) }
                    // A missing or invalid post id gives no route.
                    postId?.let { app.model.PostDetail(it) }
                }
                "chat_message", "message_reaction", "mention" -> {
                    val channelId = intent.getStringExtra("notification_channel_id")
                        ?.takeIf { it.isNotEmpty() && it.matches(Regex("^[0-9a-fA-F-]{36}$")) }
                    // If this extra is absent, the message id is passed as null.
                    val messageId = intent.getStringExtra("notification_message_id")
                    channelId?.let { app.model.ChatRoom(it, messageId) }
                }
                "account_verified" -> app.model.AccountVerifiedRoute
                else -> null
            }
        }
    }

    val permissionLauncher = registerForActivityResult(
        Z_2(4),
    ) { /* result — no action needed */ }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Reset this first so the lambda passed to splashScreen.d returns true until created is
        // set again.
        created.set(false)

        // Install the splash screen before super.onCreate().
        val splashScreen: d_2 = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            c_2(this)
        } else {
            d_2(this)
        }
        splashScreen.c()
        splashScreen.d { !created.get() }

        super.onCreate(savedInstanceState)

        // Edge-to-edge: transparent status bar, default scrims on the navigation bar.
        val detectDarkMode = G_2.p
        val statusBarStyle = H_2(detectDarkMode, 0, 0)
        val navigationBarStyle = H_2(detectDarkMode, q_2.a, q_2.b)
        val decorView = window.decorView
        val statusBarIsDark = detectDarkMode.invoke(decorView.resources) as Boolean
        val navigationBarIsDark = detectDarkMode.invoke(decorView.resources) as Boolean
        val edgeToEdge: r = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            u_2()
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            t_2()
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            s()
        } else {
            r()
        }
        edgeToEdge.b(statusBarStyle, navigationBarStyle, window, decorView, statusBarIsDark, navigationBarIsDark)
        edgeToEdge.a(window)

        // Restore the saved chat audio playback rate once per process.
        if (ChatAudioPlayer.prefs == null) {
            val p = applicationContext.getSharedPreferences("chat_audio", android.content.Context.MODE_PRIVATE)
            ChatAudioPlayer.prefs = p
            val saved = p?.getFloat("playback_rate", 1.0f) ?: 1.0f
            // An out-of-range stored rate is clamped, so 3.0 becomes 2.0 and 0.1 becomes 0.5.
            ChatAudioPlayer.speedFlow.value = saved.coerceIn(0.5f, 2.0f)
        }

        val notificationManager = getSystemService(NotificationManager::class.java)
        PushTokenRegistration.createNotificationChannels(notificationManager)

        // Request POST_NOTIFICATIONS on Android 13+ when not granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (f_2.a(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // The result is ignored. If permission is denied, the app keeps running and only
                // posted notifications are affected.
                permissionLauncher.a(Manifest.permission.POST_NOTIFICATIONS)
            }
        }

        // Push payload extras → typed route.
        val pushRoute = parseIntentRoute(intent)

        // pushRoute is read only on creation. Later intents arrive through pendingRoutes.
        e_2.a(this) { AppRouter(pushRoute = pushRoute) }
    }

    // Routes from intents delivered to the running activity go to pendingRoutes.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val route = parseIntentRoute(intent)
        if (route != null) {
            route.toString()
            // With no collector, the emitted route is dropped. If a route is already buffered for
            // a slow collector, tryEmit returns false and this route is lost.
            pendingRoutes.tryEmit(route)
        }
    }

    override fun onResume() {
        super.onResume()
        // Only force-refresh if the session has been idle for at least 60s.
        if (System.currentTimeMillis() - AppSession.lastActive >= 60_000L) {
            // refresh runs on AppSession.scope, so onResume does not wait for it.
            AppSession.scope.launch {
                AppSession.refresh()
            }
        }
        // Start the WebSocket keep-alive service.
        if (CoroutineBuilder.isKeepAliveNeeded()) {
            // This is paired with stopService in onStop, so the service runs only between resume
            // and stop.
            applicationContext.startForegroundService(Intent(applicationContext, WsKeepAliveService::class.java))
        }
    }

    override fun onStop() {
        super.onStop()
        // App went to background — stop the keep-alive service.
        if (CoroutineBuilder.isKeepAliveNeeded()) {
            applicationContext.stopService(Intent(applicationContext, WsKeepAliveService::class.java))
        }
    }
}
