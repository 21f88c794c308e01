package com.midedor.app.notification.push

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging
import com.midedor.app.jobs.JobManager
import com.midedor.shared.data.storage.TokenStorage
import com.midedor.shared.jobs.PushTokenRegistrationJob
import org.koin.core.context.GlobalContext

/**
 * Push plumbing shared by MainActivity, the FCM service and the screens: notification channels,
 * push-token upload (as a [PushTokenRegistrationJob]), token removal on logout, clearing a chat's
 * notifications, and the stored access token for media requests.
 */
object PushTokenRegistration {

    private const val TAG = "PushTokenRegistration"

    /** Channel ids used by [PushForegroundHandler.showNotification]. */
    private val CHANNELS = listOf(
        Triple("midedor_chat", "Сообщения", NotificationManager.IMPORTANCE_HIGH),
        Triple("midedor_feed", "Лента", NotificationManager.IMPORTANCE_DEFAULT),
        Triple("midedor_default", "Уведомления", NotificationManager.IMPORTANCE_DEFAULT),
    )

    fun createNotificationChannels(notificationManager: NotificationManager) {
        CHANNELS.forEach { (id, name, importance) ->
            notificationManager.createNotificationChannel(NotificationChannel(id, name, importance))
        }
    }

    /** Creates the channels only when one of them is missing. */
    fun ensureNotificationChannels(notificationManager: NotificationManager) {
        if (CHANNELS.any { notificationManager.getNotificationChannel(it.first) == null }) {
            createNotificationChannels(notificationManager)
        }
    }

    /** Queues `POST /api/v1/profile/push-token` through the job system. */
    @SuppressLint("HardwareIds")
    fun uploadPushToken(context: Context, token: String) {
        val deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        val deviceName = "${Build.MANUFACTURER} ${Build.MODEL}"
        val jobManager = GlobalContext.getOrNull()?.getOrNull<JobManager>()
        if (jobManager == null) {
            Log.w(TAG, "JobManager not ready — push token not queued")
            return
        }
        jobManager.enqueue(PushTokenRegistrationJob(token = token, deviceId = deviceId, deviceName = deviceName))
    }

    /** Drops this install's FCM token, so no more pushes reach it after logout. */
    fun deleteTokenForCurrentDevice(context: Context) {
        try {
            FirebaseMessaging.getInstance().deleteToken()
        } catch (error: Exception) {
            Log.e(TAG, "Error deleting FCM token", error)
        }
    }

    /** Removes the posted notifications tagged with [channelId]. */
    fun cancelNotificationsForChannel(context: Context, channelId: String) {
        val notificationManager = context.getSystemService(NotificationManager::class.java) ?: return
        notificationManager.activeNotifications
            .filter { it.tag == channelId }
            .forEach { notificationManager.cancel(it.tag, it.id) }
    }

    /** The stored access token, or null before login or before Koin has started. */
    fun accessToken(context: Context): String? {
        return GlobalContext.getOrNull()?.getOrNull<TokenStorage>()?.getAccessToken()
    }
}
