package com.midedor.app.notification.push

import android.content.Context
import android.util.Log
import com.google.firebase.messaging.RemoteMessage

/**
 * Handles push notifications received when the app is in background or killed.
 *
 * Builds the title and body from the notification payload or the data payload
 * and shows the notification through [PushForegroundHandler.showNotification].
 */
internal object PushBackgroundHandler {

    private const val TAG = "PushBackgroundHandler"

    /**
     * Title falls back from the notification payload to data "title" to the literal app name; body
     * falls back to empty, so neither is ever null.
     */
    fun handle(context: Context, message: RemoteMessage) {
        val title = message.notification?.title
            ?: message.data["title"]
            ?: "Марианна"
        val body = message.notification?.body
            ?: message.data["body"]
            ?: ""

        Log.d(TAG, "Background push: type=${message.data["type"]}")

        // Background pushes are posted through the same path as foreground ones, so channel
        // choice, images and actions behave identically.
        PushForegroundHandler.showNotification(context, title, body, message.data)
    }
}
