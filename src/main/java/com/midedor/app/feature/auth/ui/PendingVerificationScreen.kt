/*
 * Shows the waiting state of an account whose registration is submitted but not yet set up by the
 * administrator, and the dialog that appears once a password is ready. PendingVerificationScreen
 * starts the view model's status polling on entry and stops it on exit. It then lays out a fixed
 * top-to-bottom stack: an icon, a title, a three-step progress list built from StepBadge, the
 * numbered NextSteps card, the collapsible FAQ list and three buttons. A manual refresh goes to
 * the view model, and its loading flag drives the first button's spinner; the feed and logout
 * buttons hand control back to the caller through callbacks. PendingCredentialsDialog stands apart
 * and composes nothing unless the credentials carry a pending password.
 */
package com.midedor.app.feature.auth.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.midedor.app.ui.components.CalmButton
import com.midedor.app.ui.components.CalmButtonStyle
import com.midedor.app.ui.theme.CalmSpeechTheme
import com.midedor.app.viewmodel.AuthViewModel
import com.midedor.designsystem.ShapeTokens
import com.midedor.shared.domain.model.PendingCredentials

/**
 * Fixed question and answer pairs for FaqSection, read in order, so the list order is the
 * on-screen order and the last item gets no divider below it.
 */
private val faqs = listOf(
    FaqItem("Сколько ждать?", "Обычно заявка рассматривается в течение 24 часов. В редких случаях это может занять до 2 рабочих дней."),
    FaqItem("Что я могу делать сейчас?", "Пока заявка на рассмотрении, вы можете свободно просматривать ленту как гость: читать посты, смотреть видео и знакомиться с методикой."),
    FaqItem("Кто видит мои данные?", "Ваши персональные данные обрабатываются согласно 152-ФЗ и хранятся на серверах в России. Доступ к ним имеет только администратор для верификации. Медицинская информация шифруется."),
    FaqItem("Как связаться с поддержкой?", "Если ваша заявка рассматривается дольше 48 часов или у вас возник вопрос, напишите нам на support@helpdesk.example"),
)

/**
 * Waiting screen of a registered account the administrator has not set up yet. While it is shown
 * the status (and a pending password) is polled; leaving it stops the polling.
 */
@Composable
fun PendingVerificationScreen(
    authViewModel: AuthViewModel,
    onViewFeed: () -> Unit,
    onLogout: () -> Unit,
) {
    // Keyed on the view model, so polling starts when the screen enters composition and stops
    // when it leaves.
    DisposableEffect(authViewModel) {
        // Runs once per view model instance: passing a different authViewModel disposes the old
        // effect, stopping its polling, before polling starts on the new one.
        authViewModel.startStatusPolling()
        PendingVerificationOnDispose { authViewModel.stopStatusPolling() }
    }
    val colors = CalmSpeechTheme.colors
    // Drives only the refresh button's loading state; the feed and logout buttons stay usable
    // while a refresh runs.
    val isLoading = authViewModel.uiState.isLoading
    // Pulsing alpha for the step that is currently in progress
    val pulseAlpha by rememberInfiniteTransition(label = "pulse").animateFloat(
        initialValue = 0.3f,
        targetValue = 1.0f,
        animationSpec = infiniteRepeatable(tween(2000), RepeatMode.Reverse),
        label = "pulseAlpha",
    )
    // Padding comes after verticalScroll, so the 32dp side margins belong to the scrolled content.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(48.dp))
        // The 96dp circle is filled with a fixed two-colour diagonal gradient rather than a theme
        // colour, and holds a 44dp clock icon in accentWarm.
        Box(
            Modifier.size(96.dp).clip(CircleShape)
                .background(Brush.linearGradient(listOf(Color(0xFFFFF3E8), Color(0xFFFDDCBF)))),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Filled.AccessTime, null, Modifier.size(44.dp), tint = colors.accentWarm)
        }
        Spacer(Modifier.height(28.dp))
        Text(
            text = "Заявка отправлена", color = colors.textPrimary, textAlign = TextAlign.Center,
            style = MaterialTheme.typography.headlineMedium,
        )
        Spacer(Modifier.height(12.dp))
        // fillMaxWidth(0.9f) narrows the paragraph to 90% of a column that is already inset 32dp
        // on each side.
        Text(
            text = "Администратор рассматривает вашу заявку. Обычно это занимает до 24 часов. Вы можете продолжить читать ленту как гость.",
            modifier = Modifier.fillMaxWidth(0.9f), color = colors.textSecondary, textAlign = TextAlign.Center,
            lineHeight = 24.sp, style = MaterialTheme.typography.bodyLarge,
        )
        Spacer(Modifier.height(36.dp))
        // The step list takes 80% of the column width. The pulse above runs from 0.3 to 1.0 alpha
        // over 2000 ms and then reverses, so one full fade cycle of the current step takes 4
        // seconds.
        Column(Modifier.fillMaxWidth(0.8f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The done step passes null as its number because StepBadge draws a check icon instead
            // of a number for done steps.
            StepBadge(null, done = true, current = false, label = "Регистрация завершена", alpha = 1.0f)
            // Only the current step pulses.
            StepBadge(2, done = false, current = true, label = "Настройка аккаунта администратором", alpha = pulseAlpha)
            StepBadge(3, done = false, current = false, label = "Получение пароля и вход", alpha = 1.0f)
        }
        Spacer(Modifier.height(16.dp))
        NextSteps()
        Spacer(Modifier.height(24.dp))
        FaqSection()
        Spacer(Modifier.height(28.dp))
        // Asks the view model for a status check on demand, separately from the polling started
        // when the screen appeared.
        CalmButton(
            text = "Обновить статус",
            onClick = { authViewModel.refreshVerificationStatus() },
            modifier = Modifier.fillMaxWidth(),
            loading = isLoading,
        )
        Spacer(Modifier.height(10.dp))
        CalmButton(
            text = "Посмотреть ленту",
            onClick = onViewFeed,
            modifier = Modifier.fillMaxWidth(),
            style = CalmButtonStyle.SECONDARY,
        )
        Spacer(Modifier.height(10.dp))
        CalmButton(
            text = "Выйти",
            onClick = onLogout,
            modifier = Modifier.fillMaxWidth(),
            style = CalmButtonStyle.TEXT,
        )
        Spacer(Modifier.height(16.dp))
    }
}

/**
 * Shown when the administrator has set a password for the pending account: [onLogin] goes on to
 * sign in, [onDismiss] closes it for now.
 */
@Composable
fun PendingCredentialsDialog(
    credentials: PendingCredentials,
    onLogin: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Nothing is composed when no password is pending, so callers can place this dialog
    // unconditionally and let the credentials decide whether it shows.
    if (!credentials.hasPendingPassword) return
    val colors = CalmSpeechTheme.colors
    // Tapping outside or pressing back calls onDismiss, the same path as the Later button; only
    // the sign-in button calls onLogin.
    Dialog(onDismissRequest = onDismiss) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = ShapeTokens.Card,
            colors = CardDefaults.cardColors(containerColor = colors.surface),
            elevation = CardDefaults.cardElevation(defaultElevation = 8.dp),
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Same tinted-circle pattern as InfoRow: the primary colour at 12% alpha behind an
                // icon in full primary colour.
                Box(
                    Modifier.size(56.dp).clip(CircleShape).background(colors.primary.copy(alpha = 0.12f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Filled.CheckCircle, null, Modifier.size(32.dp), tint = colors.primary)
                }
                Spacer(Modifier.height(16.dp))
                Text(
                    "Аккаунт готов!", color = colors.textPrimary, textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.titleLarge,
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    "Администратор настроил ваш аккаунт. Войдите с данными, которые вам сообщили.",
                    color = colors.textSecondary, textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(24.dp))
                CalmButton(text = "Войти", onClick = onLogin, modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(8.dp))
                // The Later button uses the text style and keeps its own width, while the sign-in
                // button above spans the whole card.
                CalmButton(text = "Позже", onClick = onDismiss, style = CalmButtonStyle.TEXT)
            }
        }
    }
}

/**
 * Static card listing what happens next; its numbers are plain strings passed to InfoRow and are
 * not tied to the StepBadge numbering.
 */
@Composable
private fun NextSteps() {
    val colors = CalmSpeechTheme.colors
    // Clip comes before background so the surface fill gets the rounded corners.
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(colors.surface)
            .padding(horizontal = 20.dp, vertical = 18.dp)
    ) {
        Text(
            text = "Что дальше?", color = colors.textPrimary, fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium,
        )
        Spacer(Modifier.height(12.dp))
        InfoRow("1", "Администратор проверит вашу заявку (до 24 часов)")
        Spacer(Modifier.height(10.dp))
        InfoRow("2", "Вы получите уведомление при подтверждении")
        Spacer(Modifier.height(10.dp))
        InfoRow("3", "А пока можете посмотреть ленту")
    }
}

/**
 * Rounded card holding one FaqRow per entry of faqs, with a 1dp border-coloured divider between
 * neighbours.
 */
@Composable
private fun FaqSection() {
    val colors = CalmSpeechTheme.colors
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(colors.surface)
            .padding(horizontal = 4.dp, vertical = 8.dp)
    ) {
        Text(
            text = "Частые вопросы", modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
            color = colors.textPrimary, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium,
        )
        // With the four entries, lastIndex is 3, so dividers follow items 0, 1 and 2 and none
        // follows the last.
        faqs.forEachIndexed { index, item ->
            FaqRow(item)
            // Dividers go only between items.
            if (index < faqs.lastIndex) {
                Box(Modifier.fillMaxWidth().padding(horizontal = 16.dp).height(1.dp).background(colors.border))
            }
        }
    }
}

@Composable
private fun FaqRow(item: FaqItem) {
    val colors = CalmSpeechTheme.colors
    // Each row keeps its own expansion state through remember, so rows open and close
    // independently and all start collapsed when the screen is composed.
    var expanded by remember { mutableStateOf(false) }
    // Clickable before padding, so the padded area is part of the tap target.
    Column(Modifier.fillMaxWidth().clickable { expanded = !expanded }.padding(horizontal = 16.dp, vertical = 14.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the question all the width left after the 20dp chevron, so a long
            // question wraps instead of pushing the icon off the row.
            Text(
                text = item.question, modifier = Modifier.weight(1f), color = colors.textPrimary, fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
            )
            Icon(
                if (expanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore, null, Modifier.size(20.dp),
                tint = colors.textSecondary,
            )
        }
        // When collapsed, the answer is removed from layout, and AnimatedVisibility's default
        // enter and exit transitions animate it in and out.
        AnimatedVisibility(visible = expanded) {
            Column {
                Spacer(Modifier.height(8.dp))
                Text(text = item.answer, color = colors.textSecondary, fontSize = 14.sp)
            }
        }
    }
}

/**
 * Draws one progress step as a 32dp circle and a label. A done step gets a primary circle with a
 * white check, the current step an accentWarm circle with a white number, and any other step a
 * border-coloured circle with a secondary number. Done wins if both flags are set.
 */
@Composable
private fun StepBadge(num: Int?, done: Boolean, current: Boolean, label: String, alpha: Float) {
    val colors = CalmSpeechTheme.colors
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        // alpha is applied before clip and background, so the fade covers the whole circle and its
        // number; for a step that is not current, the passed alpha is ignored.
        Box(
            Modifier.size(32.dp).then(if (current) Modifier.alpha(alpha) else Modifier).clip(CircleShape)
                .background(if (done) colors.primary else if (current) colors.accentWarm else colors.border),
            contentAlignment = Alignment.Center,
        ) {
            if (done) {
                Icon(Icons.Filled.Check, null, Modifier.size(16.dp), tint = Color.White)
            } else {
                // A null num falls back to 0, but the callers here pass null only for the done
                // step, whose number is never drawn.
                Text(
                    (num ?: 0).toString(), color = if (current) Color.White else colors.textSecondary, fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
        Spacer(Modifier.width(14.dp))
        // Only steps neither done nor current use the secondary text colour.
        Text(label, color = if (!done && !current) colors.textSecondary else colors.textPrimary, fontSize = 14.sp)
    }
}

/**
 * Numbered line for NextSteps: the number sits in a 24dp circle tinted like the dialog icon, and
 * the row aligns to the top so multi-line text hangs down from the circle.
 */
@Composable
private fun InfoRow(num: String, text: String) {
    val colors = CalmSpeechTheme.colors
    Row(verticalAlignment = Alignment.Top) {
        Box(
            Modifier.size(24.dp).clip(CircleShape).background(colors.primary.copy(alpha = 0.12f)),
            contentAlignment = Alignment.Center,
        ) {
            Text(num, color = colors.primary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        }
        Spacer(Modifier.width(12.dp))
        // The 2dp offset lowers the first text line against the 24dp number circle.
        Text(text, Modifier.padding(top = 2.dp), color = colors.textPrimary, fontSize = 14.sp, lineHeight = 20.sp)
    }
}
