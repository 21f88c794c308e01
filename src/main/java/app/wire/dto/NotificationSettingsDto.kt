package app.wire.dto

import kotlinx.serialization.Serializable

// ─── Notification Settings ───

@Serializable
data class NotificationSettingsDto(
    val pushEnabled: Boolean = true,
    val notifyNewPosts: Boolean = true,
    val notifyChatMessages: Boolean = true,
    val notifyReactions: Boolean = true,
    val notifyComments: Boolean = true,
    val notifyBreathingReminder: Boolean = true,
    val notifyUnreadChat: Boolean = true,
    val notifyStaleExercise: Boolean = true,
    val notifyStreak: Boolean = true,
    val notifyDailyDigest: Boolean = true,
    val notifyConsultationReminder: Boolean = true,
    val notifyMentions: Boolean = true,
    val mutedChannels: List<String> = emptyList(),
)
