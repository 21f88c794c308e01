/*
 * Shows a scrollable screen of notification switches built from the view model's uiState. While
 * settings load, only a spinner is shown; after that the screen shows a master push switch and
 * grouped category switches. Each switch sends the view model's toggle a function that copies the
 * current settings with one field changed. A non-null error shows as text under the cards, and a
 * timed effect clears it. SectionHeader and ToggleRow are private helpers that give the headings
 * and rows one style.
 */
package com.midedor.app.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.midedor.app.ui.components.CalmCard
import com.midedor.app.ui.theme.CalmSpeechTheme
import com.midedor.designsystem.dmSerifDisplay
import com.midedor.app.viewmodel.NotificationSettingsViewModel
import com.midedor.designsystem.CalmColors
import kotlinx.coroutines.delay

/**
 * Holds no state of its own apart from the scroll position: everything shown comes from
 * viewModel.uiState, and every user action goes back through viewModel.toggle or onBackClick.
 */
@Composable
fun NotificationSettingsScreen(
    viewModel: NotificationSettingsViewModel,
    onBackClick: () -> Unit,
) {
    val colors = CalmSpeechTheme.colors
    // One snapshot per composition; the loading check, the switches and the error text below all
    // read this same value.
    val uiState = viewModel.uiState

    // Keyed on the error value, so the effect restarts whenever the error changes. A new error
    // cancels the pending delay and restarts the timer: an error at 0 s and another at 2 s means
    // clearError runs at about 5 s. When the key becomes null, the effect runs but does nothing.
    LaunchedEffect(uiState.error) {
        if (uiState.error != null) {
            delay(3000)
            viewModel.clearError()
        }
    }

    // Padding comes after verticalScroll, so it belongs to the scrolled content, and the 40dp
    // bottom gap stays below the last item when scrolled to the end.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.background)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp)
            .padding(top = 20.dp, bottom = 40.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The whole 40dp circular surface acts as the back button, a larger touch target than
            // the 20dp icon inside it.
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(colors.surface)
                    .clickable(onClick = onBackClick),
                contentAlignment = Alignment.Center,
            ) {
                // The auto-mirrored arrow flips in right-to-left layouts; the content description
                // gives screen readers a label for the icon-only button.
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "Назад",
                    modifier = Modifier.size(20.dp),
                    tint = colors.textPrimary,
                )
            }
            androidx.compose.foundation.layout.Spacer(Modifier.width(16.dp))
            Text(
                text = "Уведомления",
                color = colors.textPrimary,
                fontSize = 26.sp,
                fontFamily = dmSerifDisplay,
            )
        }

        androidx.compose.foundation.layout.Spacer(Modifier.height(24.dp))

        // While loading, return@Column leaves the Column's content early, so no cards are
        // composed, and no error text either, even if uiState.error is set.
        if (uiState.isLoading) {
            Box(
                modifier = Modifier.fillMaxWidth().padding(top = 40.dp),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(color = colors.primary)
            }
            return@Column
        }

        val settings = uiState.settings
        // pushDisabled is true when push is OFF. Every toggle below uses enabled = !pushDisabled,
        // so turning push off greys out all category switches. Their stored values are
        // kept and reappear when push is turned back on.
        val pushDisabled = !settings.pushEnabled

        // 1. Push-уведомления (master)
        CalmCard {
            Column(modifier = Modifier.padding(16.dp)) {
                // The master switch is greyed out only while isSaving and never by pushDisabled,
                // so push can always be turned back on. The category rows below depend only on
                // pushDisabled and stay enabled during a save.
                ToggleRow(
                    title = "Push-уведомления",
                    subtitle = "Главный переключатель для всех уведомлений приложения",
                    checked = settings.pushEnabled,
                    enabled = !uiState.isSaving,
                    onCheckedChange = { v -> viewModel.toggle { it.copy(pushEnabled = v) } },
                )
            }
        }

        androidx.compose.foundation.layout.Spacer(Modifier.height(16.dp))
        SectionHeader("Контент и лента")
        CalmCard {
            Column(modifier = Modifier.padding(16.dp)) {
                // v is the value the switch asks for. The lambda replaces only notifyNewPosts and
                // leaves all other fields as toggle passes them in. Every row below follows this
                // same pattern with its own field.
                ToggleRow(
                    title = "Новые публикации",
                    subtitle = "Когда Алевтина публикует пост в ленте",
                    checked = settings.notifyNewPosts,
                    enabled = !pushDisabled,
                    onCheckedChange = { v -> viewModel.toggle { it.copy(notifyNewPosts = v) } },
                )
                ToggleRow(
                    title = "Дайджест дня",
                    subtitle = "Вечерняя сводка новых публикаций, если вы пропустили их днём",
                    checked = settings.notifyDailyDigest,
                    enabled = !pushDisabled,
                    onCheckedChange = { v -> viewModel.toggle { it.copy(notifyDailyDigest = v) } },
                )
                ToggleRow(
                    title = "Комментарии",
                    subtitle = "Когда кто-то комментирует ваш пост",
                    checked = settings.notifyComments,
                    enabled = !pushDisabled,
                    onCheckedChange = { v -> viewModel.toggle { it.copy(notifyComments = v) } },
                )
                ToggleRow(
                    title = "Реакции",
                    subtitle = "Когда кто-то реагирует на ваши сообщения или посты",
                    checked = settings.notifyReactions,
                    enabled = !pushDisabled,
                    onCheckedChange = { v -> viewModel.toggle { it.copy(notifyReactions = v) } },
                )
            }
        }

        androidx.compose.foundation.layout.Spacer(Modifier.height(16.dp))
        SectionHeader("Чаты")
        CalmCard {
            Column(modifier = Modifier.padding(16.dp)) {
                // Chat rows follow the same rule: enabled only while pushEnabled is true, and each
                // writes exactly one field.
                ToggleRow(
                    title = "Сообщения",
                    subtitle = "Новые сообщения в ваших чатах",
                    checked = settings.notifyChatMessages,
                    enabled = !pushDisabled,
                    onCheckedChange = { v -> viewModel.toggle { it.copy(notifyChatMessages = v) } },
                )
                ToggleRow(
                    title = "Напоминание о непрочитанном",
                    subtitle = "Дайджест, если вы давно не заходили в чат",
                    checked = settings.notifyUnreadChat,
                    enabled = !pushDisabled,
                    onCheckedChange = { v -> viewModel.toggle { it.copy(notifyUnreadChat = v) } },
                )
                ToggleRow(
                    title = "Упоминания",
                    subtitle = "Когда вас упоминают через @ в чате — приходит даже в заглушённых каналах",
                    checked = settings.notifyMentions,
                    enabled = !pushDisabled,
                    onCheckedChange = { v -> viewModel.toggle { it.copy(notifyMentions = v) } },
                )
            }
        }

        androidx.compose.foundation.layout.Spacer(Modifier.height(16.dp))
        SectionHeader("Практики и привычки")
        CalmCard {
            Column(modifier = Modifier.padding(16.dp)) {
                // The checked value shows the stored preference even when the row is disabled, so
                // a greyed switch can still appear on.
                ToggleRow(
                    title = "Утреннее дыхание",
                    subtitle = "Напоминание о дыхательной практике каждое утро",
                    checked = settings.notifyBreathingReminder,
                    enabled = !pushDisabled,
                    onCheckedChange = { v -> viewModel.toggle { it.copy(notifyBreathingReminder = v) } },
                )
                ToggleRow(
                    title = "Незавершённые упражнения",
                    subtitle = "Если вы начали упражнение и не завершили его за пару дней",
                    checked = settings.notifyStaleExercise,
                    enabled = !pushDisabled,
                    onCheckedChange = { v -> viewModel.toggle { it.copy(notifyStaleExercise = v) } },
                )
                ToggleRow(
                    title = "Возвращайтесь",
                    subtitle = "Мягкое напоминание, если вы давно не заходили в приложение",
                    checked = settings.notifyStreak,
                    enabled = !pushDisabled,
                    onCheckedChange = { v -> viewModel.toggle { it.copy(notifyStreak = v) } },
                )
            }
        }

        androidx.compose.foundation.layout.Spacer(Modifier.height(16.dp))
        SectionHeader("Консультации")
        CalmCard {
            Column(modifier = Modifier.padding(16.dp)) {
                // The only row in this section; it follows the same enabled rule and copy pattern
                // as the rows above.
                ToggleRow(
                    title = "Напоминание о консультации",
                    subtitle = "За час до начала записанной консультации",
                    checked = settings.notifyConsultationReminder,
                    enabled = !pushDisabled,
                    onCheckedChange = { v -> viewModel.toggle { it.copy(notifyConsultationReminder = v) } },
                )
            }
        }

        // Drawn only when error is non-null, after all the cards, so on a long screen it may be
        // below the visible area until the user scrolls down.
        uiState.error?.let { err ->
            androidx.compose.foundation.layout.Spacer(Modifier.height(16.dp))
            // Takes its colour straight from CalmColors.error rather than from the theme's colors
            // object that the rest of the screen uses.
            Text(
                text = err,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
                color = CalmColors.error,
                fontSize = 13.sp,
            )
        }
    }
}

/**
 * Uppercases its input, so "Чаты" shows as "ЧАТЫ". Its 4dp start padding matches the error text's
 * 4dp horizontal inset.
 */
@Composable
private fun SectionHeader(text: String) {
    val colors = CalmSpeechTheme.colors
    Text(
        text = text.uppercase(),
        modifier = Modifier.padding(start = 4.dp, bottom = 10.dp),
        color = colors.textSecondary,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 0.5.sp,
    )
}

/**
 * A stateless row: the switch shows only the checked value passed in and calls onCheckedChange
 * unchanged, so its position changes only after the caller recomposes with a new value. When
 * enabled is false, the title dims to textSecondary and the switch ignores taps.
 */
@Composable
private fun ToggleRow(
    title: String,
    subtitle: String,
    checked: Boolean,
    enabled: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    val colors = CalmSpeechTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text all width not used by the spacer and the switch, so long
        // subtitles wrap instead of pushing the switch off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                color = if (enabled) colors.textPrimary else colors.textSecondary,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
            androidx.compose.foundation.layout.Spacer(Modifier.height(2.dp))
            Text(
                text = subtitle,
                color = colors.textSecondary,
                fontSize = 13.sp,
            )
        }
        androidx.compose.foundation.layout.Spacer(Modifier.width(12.dp))
        // Only the enabled-state colours are overridden here; disabled switches use the default
        // disabled colours from SwitchDefaults.
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            enabled = enabled,
            colors = SwitchDefaults.colors(
                checkedThumbColor = colors.surface,
                checkedTrackColor = colors.primary,
                uncheckedThumbColor = colors.surface,
                uncheckedTrackColor = CalmColors.border,
            ),
        )
    }
}
