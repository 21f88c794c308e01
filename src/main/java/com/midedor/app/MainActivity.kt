package com.midedor.app

import android.Manifest
import android.content.Intent
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.midedor.app.media.ChatAudioPlayer
import com.midedor.app.notification.push.PushTokenRegistration
import com.midedor.app.service.WsKeepAliveService
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

class MainActivity : FragmentActivity() {

    /**
     * Companion state is shared by every MainActivity instance in the process.
     */
    companion object {
        /** Buffer for routes delivered via onNewIntent. */
        val pendingRoutes: MutableSharedFlow<NotificationNavigation> = MutableSharedFlow(extraBufferCapacity = 1)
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
        fun parseIntentRoute(intent: Intent?): NotificationNavigation? {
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
                            return NotificationNavigation.ChatRoom(channelId, rawMsg)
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
                    postId?.let { NotificationNavigation.PostDetail(it) }
                }
                "chat_message", "message_reaction", "mention" -> {
                    val channelId = intent.getStringExtra("notification_channel_id")
                        ?.takeIf { it.isNotEmpty() && it.matches(Regex("^[0-9a-fA-F-]{36}$")) }
                    // If this extra is absent, the message id is passed as null.
                    val messageId = intent.getStringExtra("notification_message_id")
                    channelId?.let { NotificationNavigation.ChatRoom(it, messageId) }
                }
                "account_verified" -> NotificationNavigation.Feed
                else -> null
            }
        }
    }

    val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { /* result — no action needed */ }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Reset this first so the keep-on-screen condition returns true until created is set
        // again.
        created.set(false)

        // Install the splash screen before super.onCreate().
        val splashScreen = installSplashScreen()
        splashScreen.setKeepOnScreenCondition { !created.get() }

        super.onCreate(savedInstanceState)

        // Edge-to-edge: transparent status bar, default scrims on the navigation bar.
        enableEdgeToEdge()

        // Restore the saved chat audio playback rate once per process.
        ChatAudioPlayer.bindPrefs(applicationContext)

        val notificationManager = getSystemService(NotificationManager::class.java)!!
        PushTokenRegistration.createNotificationChannels(notificationManager)

        // Request POST_NOTIFICATIONS on Android 13+ when not granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // The result is ignored. If permission is denied, the app keeps running and only
                // posted notifications are affected.
                permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }

        // Push payload extras → typed route.
        val pushRoute = parseIntentRoute(intent)

        // pushRoute is read only on creation. Later intents arrive through pendingRoutes.
        setContent { AppRouter(pushRoute = pushRoute) }
    }

    // Routes from intents delivered to the running activity go to pendingRoutes.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val route = parseIntentRoute(intent)
        if (route != null) {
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
        if (WsKeepAliveService.isKeepAliveNeeded()) {
            // This is paired with stopService in onStop, so the service runs only between resume
            // and stop.
            applicationContext.startForegroundService(Intent(applicationContext, WsKeepAliveService::class.java))
        }
    }

    override fun onStop() {
        super.onStop()
        // App went to background — stop the keep-alive service.
        if (WsKeepAliveService.isKeepAliveNeeded()) {
            applicationContext.stopService(Intent(applicationContext, WsKeepAliveService::class.java))
        }
    }
}
