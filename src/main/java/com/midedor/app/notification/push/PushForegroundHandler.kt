/*
 * Turns a push message into a system notification. handle picks the title and body, preferring the
 * notification payload, then the data map, then fixed fallbacks. showNotification chooses a
 * channel from the data "type", makes sure channels exist through PushTokenRegistration, and
 * attaches a tap intent built by PushDeeplinkRouter. Optional "imageUrl" and "actions" entries add
 * a downloaded picture and up to three buttons before the notification is posted. The image client
 * is created on first use and shared by later calls.
 */
package com.midedor.app.notification.push

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import androidx.compose.ui.graphics.toArgb
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.RemoteMessage
import com.midedor.app.MainActivity
import com.midedor.app.R
import com.midedor.designsystem.CalmColors
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray

/**
 * Handles push notifications received while the app is in foreground.
 *
 * Shows each push as a system notification.
 */
internal object PushForegroundHandler {

    private const val TAG = "PushForegroundHandler"

    /**
     * Cached OkHttpClient for downloading notification images synchronously.
     * Using a shared instance avoids creating a new client per notification.
     */
    private val imageHttpClient: OkHttpClient by lazy { OkHttpClient() }

    fun handle(context: Context, message: RemoteMessage) {
        val title = message.notification?.title
            ?: message.data["title"]
            ?: "Марианна"
        val body = message.notification?.body
            ?: message.data["body"]
            ?: ""

        showNotification(context, title, body, message.data)
    }

    fun showNotification(
        context: Context,
        title: String,
        body: String,
        data: Map<String, String>,
    ) {
        // A missing type becomes "default", which matches no prefix and lands on midedor_default.
        val notifType = data["type"] ?: "default"
        // "chat_message" maps to midedor_chat; "new_post" and "comment_reply" map to
        // midedor_feed, because neither starts with "feed" or "post"; all other types map to
        // midedor_default.
        val channelId = when {
            // Branches are checked top to bottom, so any type with the "chat" prefix goes here,
            // not just "chat_message".
            notifType.startsWith("chat") -> "midedor_chat"
            notifType.startsWith("feed") || notifType.startsWith("post") ||
                notifType == "new_post" || notifType == "comment_reply" -> "midedor_feed"
            else -> "midedor_default"
        }
        val notificationManager =
            context.getSystemService(NotificationManager::class.java)

        // Ensure notification channels exist
        PushTokenRegistration.ensureNotificationChannels(notificationManager!!)

        // Navigation intent is built by PushDeeplinkRouter
        val intent = PushDeeplinkRouter.buildNavigationIntent(context, data)

        // PendingIntents with equal intents and equal request codes are treated as one, and
        // FLAG_UPDATE_CURRENT would overwrite the older extras. The millisecond-based code keeps
        // each notification's tap target separate.
        val pendingIntent = PendingIntent.getActivity(
            context,
            System.currentTimeMillis().toInt(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(CalmColors.Primary.toArgb())
            .setLargeIcon(
                android.graphics.BitmapFactory.decodeResource(
                    context.resources,
                    R.mipmap.ic_launcher
                )
            )
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)

        // BigPicture style — download image bitmap and set as large icon + preview image.
        val imageUrl = data["imageUrl"]
        // The download runs on the calling thread and blocks until it finishes. If it fails, the
        // launcher icon stays as the large icon.
        if (!imageUrl.isNullOrBlank()) {
            try {
                val bitmap = downloadBitmapBlocking(imageUrl)
                if (bitmap != null) {
                    // Passing null to bigLargeIcon hides the large icon in the expanded view. The
                    // bitmap then shows once, as the big picture.
                    builder.setStyle(
                        NotificationCompat.BigPictureStyle()
                            .bigPicture(bitmap)
                            .bigLargeIcon(null as Bitmap?)
                    )
                    // In the collapsed view, the downloaded image replaces the launcher icon set
                    // above.
                    builder.setLargeIcon(bitmap)
                }
            } catch (e: Exception) {
                Log.w(TAG, "Failed to load push image: ${e.message}")
            }
        }

        // Notification actions — add up to 3 action buttons from the "actions" JSON field.
        // JSON format: [{"title":"Ответить","actionId":"reply"}, ...]
        val actionsJson = data["actions"]
        if (!actionsJson.isNullOrBlank()) {
            try {
                val actionsArray = JSONArray(actionsJson)
                // Only the first three entries are read. Entries skipped for a blank title or
                // actionId still use up one of those three slots, so a five-entry array with a bad
                // second entry yields two buttons.
                val maxActions = minOf(actionsArray.length(), 3)
                for (i in 0 until maxActions) {
                    // getJSONObject throws if an element is not an object. The catch below then
                    // stops the loop, and buttons added before that point stay.
                    val action = actionsArray.getJSONObject(i)
                    val actionTitle = action.optString("title")
                    val actionId = action.optString("actionId")
                    if (actionTitle.isNotBlank() && actionId.isNotBlank()) {
                        val actionIntent = Intent(context, MainActivity::class.java).apply {
                            // Action intents carry only the type and action id. They hold no post
                            // or channel extras, unlike the tap intent.
                            putExtra("notification_type", data["type"] ?: "action")
                            putExtra("notification_action", actionId)
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                        }
                        // Adding i gives each button its own request code, so buttons in the same
                        // notification do not share one PendingIntent.
                        val actionPi = PendingIntent.getActivity(
                            context,
                            System.currentTimeMillis().toInt() + i,
                            actionIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                        )
                        // Icon 0 adds the button without an icon.
                        builder.addAction(0, actionTitle, actionPi)
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "Failed to parse actions JSON: ${e.message}")
            }
        }

        // The tag comes from data "channelId", with blank treated as null. The id is the current
        // millisecond, so each push is posted as a new notification instead of replacing an
        // earlier one.
        notificationManager.notify(
            data["channelId"]?.ifBlank { null },
            System.currentTimeMillis().toInt(),
            builder.build(),
        )
    }

    /**
     * Downloads a bitmap from [url] synchronously using a shared [OkHttpClient].
     *
     * Returns null when the request fails, the response is unsuccessful or has no body.
     */
    private fun downloadBitmapBlocking(url: String): android.graphics.Bitmap? {
        // Exceptions from building the request, including a malformed URL, end up in the catch and
        // return null.
        return try {
            val request = Request.Builder().url(url).get().build()
            // use closes the response on every path, including the early returns.
            imageHttpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return null
                val bytes = response.body?.bytes() ?: return null
                // decodeByteArray returns null when the bytes are not a decodable image.
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            }
        } catch (e: Exception) {
            Log.w(TAG, "downloadBitmapBlocking error: ${e.message}")
            null
        }
    }
}
