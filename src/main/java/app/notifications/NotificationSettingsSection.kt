/*
 * Draws one notification settings section, either as a group of toggle rows or as the content of
 * an action button, depending on which constructor built it. The first constructor stores the
 * settings, a view model and a mode from 0 to 3 that picks the group of rows. The second fixes
 * mode at 4 and stores colors and a label for ButtonContent. Each row shows its current value from
 * the settings. When a row is toggled, it calls a ToggleSettingHandler, which edits the view
 * model's settings.
 */
package app.notifications

import app.chat.NotificationSettingsViewModel
import app.ui.screens.AppColors
import app.chat.ui3.TitleWithSubtitle
import com.midedor.shared.domain.model.NotificationSettings
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class NotificationSettingsSection {
    /**
     * Picks the group of rows that Content draws. Only 0 to 3 have a branch, so any other value
     * draws nothing.
     */
    private val mode: Int
    /**
     * Holds NotificationSettings from the first constructor or AppColors from the second, and each
     * reader casts it to the type it expects.
     */
    private val content: Any?
    private val calm: Boolean
    /**
     * Holds the view model from the first constructor or the button label from the second.
     */
    private val payload: Any?

    constructor(settings: NotificationSettings, calm: Boolean, viewModel: NotificationSettingsViewModel, mode: Int) {
        this.mode = mode
        this.content = settings
        this.calm = calm
        this.payload = viewModel
    }

    constructor(calm: Boolean, content: AppColors, payload: String) {
        // Mode 4 matches no branch in Content's when.
        this.mode = 4
        this.content = content
        this.calm = calm
        this.payload = payload
    }

    @Composable
    fun ColumnScope.Content() {
        val state = payload as NotificationSettingsViewModel
        when (mode) {
            0 -> Column(Modifier.padding(16.dp)) {
                val s = content as NotificationSettings
                // Every row receives !calm, so each gets false while calm is true. The handler's
                // number is a row number that the handler translates: 2 here becomes the update
                // that sets notifyDailyDigest.
                TitleWithSubtitle("Новые публикации", "Когда Вероника публикует пост в ленте", s.notifyNewPosts, !calm, ToggleSettingHandler(state, 1))
                TitleWithSubtitle("Дайджест дня", "Вечерняя сводка новых публикаций, если вы пропустили их днём", s.notifyDailyDigest, !calm, ToggleSettingHandler(state, 2))
                TitleWithSubtitle("Комментарии", "Когда кто-то комментирует ваш пост", s.notifyComments, !calm, ToggleSettingHandler(state, 3))
                TitleWithSubtitle("Реакции", "Когда кто-то реагирует на ваши сообщения или посты", s.notifyReactions, !calm, ToggleSettingHandler(state, 4))
            }
            1 -> Column(Modifier.padding(16.dp)) {
                val s = content as NotificationSettings
                TitleWithSubtitle("Сообщения", "Новые сообщения в ваших чатах", s.notifyChatMessages, !calm, ToggleSettingHandler(state, 5))
                TitleWithSubtitle("Напоминание о непрочитанном", "Дайджест, если вы давно не заходили в чат", s.notifyUnreadChat, !calm, ToggleSettingHandler(state, 6))
                TitleWithSubtitle("Упоминания", "Когда вас упоминают через @ в чате — приходит даже в заглушённых каналах", s.notifyMentions, !calm, ToggleSettingHandler(state, 7))
            }
            2 -> Column(Modifier.padding(16.dp)) {
                val s = content as NotificationSettings
                TitleWithSubtitle("Утреннее дыхание", "Напоминание о дыхательной практике каждое утро", s.notifyBreathingReminder, !calm, ToggleSettingHandler(state, 8))
                TitleWithSubtitle("Незавершённые упражнения", "Если вы начали упражнение и не завершили его за пару дней", s.notifyStaleExercise, !calm, ToggleSettingHandler(state, 9))
                TitleWithSubtitle("Возвращайтесь", "Мягкое напоминание, если вы давно не заходили в приложение", s.notifyStreak, !calm, ToggleSettingHandler(state, 10))
            }
            3 -> Column(Modifier.padding(16.dp)) {
                val s = content as NotificationSettings
                TitleWithSubtitle("Напоминание о консультации", "За час до начала записанной консультации", s.notifyConsultationReminder, !calm, ToggleSettingHandler(state, 11))
            }
        }
    }

    @Composable
    fun RowScope.ButtonContent() {
        // While calm is true, a small spinner in the primary color replaces the label text.
        if (calm) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = (content as AppColors).primary,
                strokeWidth = 2.dp
            )
        } else {
            Text(payload as String)
        }
    }
}
