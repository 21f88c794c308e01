/*
 * Builds a function that returns the settings with one notification flag set to a fixed value,
 * chosen by index in field order.
 */
package app.notifications

import com.midedor.shared.domain.model.NotificationSettings

class SettingsToggleUpdate(
    private val enabled: Boolean,
    private val index: Int
) : (NotificationSettings) -> NotificationSettings {
    /**
     * Index 0 sets notificationsEnabled. Any index outside 0 to 10, such as 11 or a negative one,
     * falls to else and sets notifyConsultationReminder.
     */
    override fun invoke(state: NotificationSettings) = when (index) {
        0 -> state.copy(notificationsEnabled = enabled)
        1 -> state.copy(notifyNewPosts = enabled)
        2 -> state.copy(notifyComments = enabled)
        3 -> state.copy(notifyReactions = enabled)
        4 -> state.copy(notifyDailyDigest = enabled)
        5 -> state.copy(notifyChatMessages = enabled)
        6 -> state.copy(notifyMentions = enabled)
        7 -> state.copy(notifyUnreadChat = enabled)
        8 -> state.copy(notifyStaleExercise = enabled)
        9 -> state.copy(notifyBreathingReminder = enabled)
        10 -> state.copy(notifyStreak = enabled)
        else -> state.copy(notifyConsultationReminder = enabled)
    }
}
