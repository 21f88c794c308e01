package com.midedor.app.notification.push

import android.content.Context
import android.content.Intent
import android.util.Log
import com.midedor.app.MainActivity
import com.midedor.app.NotificationNavigation

/**
 * Bridges push notification type to in-app navigation.
 *
 * - "comment_reply" / "new_post" open [NotificationNavigation.PostDetail].
 * - "chat_message" / "message_reaction" / "mention" open [NotificationNavigation.ChatRoom].
 * - "account_verified" opens [NotificationNavigation.Feed].
 *
 * Receives data from FCM push `data` payload or notification extras.
 */
internal object PushDeeplinkRouter {

    private const val TAG = "PushDeeplinkRouter"

    /**
     * Parse an incoming notification intent into NotificationNavigation.
     * Returns null when the intent carries no known type or an invalid id.
     */
    fun handleTap(intent: Intent?): NotificationNavigation? {
        if (intent == null) return null

        // Intents without "notification_type", such as a normal launcher start, yield null. Those
        // cover the plain app start and types that buildNavigationIntent writes as "default".
        val type = intent.getStringExtra("notification_type") ?: return null

        return when (type) {
            "comment_reply", "new_post" -> {
                // The extra keys read here must match those written in buildNavigationIntent. A
                // missing post_id is written there as "", which this check rejects.
                val postId = intent.getStringExtra("notification_post_id") ?: return null
                // Validate postId: non-empty, alphanumeric/UUID/SLUG format, max 64 chars.
                if (postId.isEmpty() || !isValidId(postId)) return null
                NotificationNavigation.PostDetail(postId)
            }
            "chat_message", "message_reaction", "mention" -> {
                val channelId = intent.getStringExtra("notification_channel_id")
                // Chat ids must be exactly 36 characters of hex digits or hyphens.
                // "0123abcd-0000-0000-0000-00000000abcd" passes; a slug or 35-char value returns
                // null.
                if (channelId.isNullOrEmpty() || !isValidUuid(channelId)) return null
                // The message id is optional and passed through without validation; null opens the
                // room without a target message.
                val messageId = intent.getStringExtra("notification_message_id")
                NotificationNavigation.ChatRoom(channelId, messageId)
            }
            "account_verified" -> {
                // Needs no id, so it never fails validation.
                NotificationNavigation.Feed
            }
            else -> null
        }
    }

    /**
     * Build the Intent that opens MainActivity when the notification is tapped.
     * Wrapped in a PendingIntent and used as `contentIntent` on the notification.
     */
    fun buildNavigationIntent(context: Context, data: Map<String, String>): Intent {
        val intent = Intent(context, MainActivity::class.java).apply {
            // CLEAR_TOP removes activities stacked above an existing MainActivity in the task, so
            // the tap lands on it.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Missing type becomes "default", which handleTap maps to null; the tap then just opens
        // MainActivity.
        val type = data["type"] ?: "default"
        intent.putExtra("notification_type", type)

        when (type) {
            "comment_reply", "new_post" -> {
                val postId = data["post_id"] ?: ""
                intent.putExtra("notification_post_id", postId)
                Log.d(TAG, "Navigation intent: post=$postId")
            }
            "chat_message", "mention" -> {
                val channelId = data["channel_id"] ?: ""
                intent.putExtra("notification_channel_id", channelId)
                // The room opens at this message (MainActivity.parseIntentRoute reads it).
                data["message_id"]?.let { intent.putExtra("notification_message_id", it) }
                Log.d(TAG, "Navigation intent: chat channel=$channelId")
            }
            "message_reaction" -> {
                val channelId = data["channel_id"] ?: ""
                intent.putExtra("notification_channel_id", channelId)
                data["message_id"]?.let { intent.putExtra("notification_message_id", it) }
                Log.d(TAG, "Navigation intent: reaction in channel=$channelId")
            }
            "account_verified" -> {
                Log.d(TAG, "Navigation intent: account verified -> feed")
            }
            else -> {
                Log.d(TAG, "Navigation intent: default -> main screen")
            }
        }

        return intent
    }

    /**
     * Validates that a value looks like a UUID (36 hex+hyphens chars).
     * Chat deeplinks accept only this format — no slugs, no arbitrary strings.
     */
    private fun isValidUuid(value: String): Boolean {
        return value.matches(Regex("^[0-9a-fA-F-]{36}$"))
    }

    /**
     * Validates that a postId matches the allowed format (alphanumeric with
     * hyphens/underscores, 1 to 64 chars). Rejects anything longer or containing
     * other characters.
     */
    private fun isValidId(value: String): Boolean {
        // Example: "my_post-12" passes; "a/b", "" or a 65-character id fail.
        return value.matches(Regex("^[0-9a-zA-Z_-]{1,64}$"))
    }
}
