package com.midedor.app.notification

import com.midedor.app.monitoring.MediaUploadBreadcrumbs
import com.midedor.app.notification.push.PushForegroundHandler
import com.midedor.app.notification.push.PushTokenRegistration
import com.midedor.app.viewmodel.MediaPurgedBus
import com.midedor.app.viewmodel.PushReceivedBus
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * FCM service: handles media purge events, shows notifications for other
 * pushes and signals a chat refresh afterwards.
 */
class MidedorFcmService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Every token rotation is uploaded, so pushes keep reaching this install.
        PushTokenRegistration.uploadPushToken(applicationContext, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        // Data-only media purge event: forward the purged message ids.
        if (message.data["type"] == "media_purged" && message.notification == null) {
            val channelId = message.data["channelId"] ?: return
            // Ids are comma-separated and blanks are dropped, so "a,,b" becomes [a, b]. With no
            // ids, nothing is emitted, but no notification is shown either.
            val messageIds = message.data["messageIds"].orEmpty()
                .split(',')
                .filter { it.isNotBlank() }
            // Errors here, such as Koin not being started or the bus being missing, are
            // swallowed so the push is still handled.
            runCatching {
                val bus = org.koin.java.KoinJavaComponent.getKoin()
                    .get<MediaPurgedBus>()
                if (messageIds.isNotEmpty()) {
                    bus.emit(channelId, messageIds)
                }
            }
            return
        }

        // Log every received push.
        MediaUploadBreadcrumbs.record("push.received", mapOf("type" to (message.data["type"] ?: "unknown")))

        val am = applicationContext.getSystemService(android.content.Context.ACTIVITY_SERVICE)
                as android.app.ActivityManager
        val amInfos = am.getRunningAppProcesses()
        // A null process list counts as background. Both branches show the notification the same
        // way.
        val isForeground = amInfos?.any {
            it.importance == android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                    it.processName == applicationContext.getPackageName()
        } == true

        if (isForeground) {
            // App is in foreground — show the notification anyway.
            PushForegroundHandler.showNotification(
                context = applicationContext,
                title = message.notification?.title ?: message.data["title"] ?: "Кира",
                body = message.notification?.body ?: message.data["body"] ?: "",
                data = message.data,
            )
        } else {
            // App is in background or not running — show the notification.
            val title = message.notification?.title ?: message.data["title"] ?: "Кира"
            val body = message.notification?.body ?: message.data["body"] ?: ""
            PushForegroundHandler.showNotification(
                context = applicationContext,
                title = title,
                body = body,
                data = message.data,
            )
        }

        // A refresh signal follows every displayed push. tryEmit never suspends, and failures are
        // swallowed.
        runCatching {
            val bus = org.koin.java.KoinJavaComponent.getKoin()
                .get<PushReceivedBus>()
            bus.emit()
        }
    }

}
