/*
 * Builds a scrollable screen that reports a submitted application as pending review: an icon
 * header, a three-step progress list, a numbered "what next" card, an expandable FAQ list and
 * three buttons. statusActions is the entry point. It ties the start and stop callbacks to the
 * composition lifecycle and gives the refresh callback and loading flag to the primary button. It
 * passes the navigation handler and action unchanged to the other two buttons. The pulse value is
 * created once in statusActions and passed into stepBadge, so only the step flagged as current
 * fades in and out. Each FAQ row keeps its own expanded flag, and all colours come from
 * LocalAppColors.
 */
package app.ui.content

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
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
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
import app.ui.theme.LocalAppColors
import app.ui.common.AppButton
import app.ui.common.ButtonVariant
import app.gallery.NavActionHandler
import app.navigation.AuthNavigationAction

@Composable
fun statusActions(
    navHandler: NavActionHandler, navAction: AuthNavigationAction,
    onStart: () -> Unit, onStop: () -> Unit, onRefresh: () -> Unit,
    isLoading: Boolean,
) {
    // Runs onStart when the screen enters the composition and onStop when it leaves
    DisposableEffect(Unit) {
        // Because the key is Unit, the effect is not restarted when new onStart or onStop lambdas
        // arrive on recomposition; the onStop called on dispose is the one captured when the
        // effect first ran.
        onStart()
        onDispose { onStop() }
    }
    val colors = LocalAppColors.current
    // Pulsing alpha for the step that is currently in progress
    val pulseAlpha by rememberInfiniteTransition(label = "pulse").animateFloat(
        initialValue = 0.3f,
        targetValue = 1.0f,
        animationSpec = infiniteRepeatable(tween(2000), RepeatMode.Reverse),
        label = "pulseAlpha",
    )
    // The whole column scrolls, so the content can still be reached when it is taller than the
    // screen, for example with several FAQ answers open. Padding comes after verticalScroll, so
    // the 32dp margin sits inside the scrolling content.
    val scrollState = rememberScrollState()
    Column(Modifier.fillMaxSize().verticalScroll(scrollState).padding(horizontal = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally) {
        Spacer(Modifier.height(48.dp))
        // Clip comes before background, so the gradient is painted as a 96dp circle rather than a
        // square.
        Box(
            Modifier.size(96.dp).clip(CircleShape)
                .background(Brush.linearGradient(listOf(Color(0xFFFFF3E8), Color(0xFFFDDCBF)))),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Filled.AccessTime, null, Modifier.size(44.dp), tint = colors.warning)
        }
        Spacer(Modifier.height(28.dp))
        Text(text = "Заявка отправлена", color = colors.textPrimary, textAlign = TextAlign.Center,
            style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(12.dp))
        Text(
            text = "Администратор рассматривает вашу заявку. Обычно это занимает до 24 часов. Вы можете продолжить читать ленту как гость.",
            modifier = Modifier.fillMaxWidth(0.9f), color = colors.textSecondary, textAlign = TextAlign.Center,
            lineHeight = 24.sp, style = MaterialTheme.typography.bodyLarge,
        )
        Spacer(Modifier.height(36.dp))
        // Each badge adds 4dp of vertical padding on top of the 10dp spacing, so the visible gap
        // between circles is 18dp.
        Column(Modifier.fillMaxWidth(0.8f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The first badge takes the done branch and shows a check, so its null number is never
            // rendered. The 1.0f alpha given to the first and third badges has no effect, because
            // stepBadge applies alpha only when cu is true.
            stepBadge(null, true, false, "Регистрация завершена", 1.0f)
            // The pulse runs from 0.3 to 1.0 over 2000 ms and then reverses, so one full cycle
            // takes 4 seconds. Reading the delegated value here recomposes this content on every
            // animation frame.
            stepBadge(2, false, true, "Настройка аккаунта администратором", pulseAlpha)
            stepBadge(3, false, false, "Получение пароля и вход", 1.0f)
        }
        Spacer(Modifier.height(16.dp))
        nextSteps()
        Spacer(Modifier.height(24.dp))
        faqSection()
        Spacer(Modifier.height(28.dp))
        // Only the primary button receives isLoading; the other two buttons stay active while a
        // refresh runs.
        AppButton("Обновить статус", onRefresh, variant = ButtonVariant.PRIMARY, isLoading = isLoading)
        Spacer(Modifier.height(10.dp))
        AppButton("Посмотреть ленту", navHandler, variant = ButtonVariant.SECONDARY)
        Spacer(Modifier.height(10.dp))
        AppButton("Выйти", navAction, variant = ButtonVariant.TEXT)
        Spacer(Modifier.height(16.dp))
    }
}

@Composable
fun nextSteps() {
    val colors = LocalAppColors.current
    // Clip before background rounds the card's surface colour; the padding that follows insets the
    // text inside the rounded area.
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(colors.surface)
        .padding(horizontal = 20.dp, vertical = 18.dp)) {
        Text(text = "Что дальше?", color = colors.textPrimary, fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(12.dp))
        infoRow("1", "Администратор проверит вашу заявку (до 24 часов)")
        Spacer(Modifier.height(10.dp))
        infoRow("2", "Вы получите уведомление при подтверждении")
        Spacer(Modifier.height(10.dp))
        infoRow("3", "А пока можете посмотреть ленту")
    }
}

@Composable
fun faqSection() {
    val colors = LocalAppColors.current

    // Horizontal padding is only 4dp here because the title and each item add their own 16dp,
    // giving a 20dp text inset that matches the nextSteps card.
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(colors.surface)
        .padding(horizontal = 4.dp, vertical = 8.dp)) {
        Text(text = "Частые вопросы", modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
            color = colors.textPrimary, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)

        // A divider is drawn only between entries: with four entries, indices 0 to 2 get one and
        // index 3, the last index, does not.
        faqs.forEachIndexed { index, item ->
            faqItem(item)
            if (index < faqs.lastIndex) {
                Box(Modifier.fillMaxWidth().padding(horizontal = 16.dp).height(1.dp).background(colors.divider))
            }
        }
    }
}

@Composable
fun faqItem(item: FaqItem) {
    val colors = LocalAppColors.current
    // The flag is remembered by call position. Since faqs is iterated in a fixed order, each row
    // keeps its own open state across recompositions, but the state is lost when the row leaves
    // the composition.
    var expanded by remember { mutableStateOf(false) }

    // Clickable is applied before padding, so the whole padded row, not just the text, toggles the
    // answer.
    Column(Modifier.fillMaxWidth().clickable { expanded = !expanded }.padding(horizontal = 16.dp, vertical = 14.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Weight 1f gives the question all the width left after the icon, so long questions
            // wrap and the chevron stays at the right edge.
            Text(text = item.question, modifier = Modifier.weight(1f), color = colors.textPrimary, fontSize = 14.sp,
                fontWeight = FontWeight.Medium)
            Icon(if (expanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore, null, Modifier.size(20.dp),
                tint = colors.textSecondary)
        }
        // The 8dp spacer sits inside the animated block, so the gap below the question appears
        // only while the answer is shown.
        androidx.compose.animation.AnimatedVisibility(visible = expanded) {
            Column {
                Spacer(Modifier.height(8.dp))
                Text(text = item.answer, color = colors.textSecondary, fontSize = 14.sp)
            }
        }
    }
}

/**
 * List order sets the display order and decides which entry is last and so gets no divider.
 */
val faqs = listOf(
    FaqItem("Сколько ждать?", "Обычно заявка рассматривается в течение 24 часов. В редких случаях это может занять до 2 рабочих дней."),
    FaqItem("Что я могу делать сейчас?", "Пока заявка на рассмотрении, вы можете свободно просматривать ленту как гость: читать посты, смотреть видео и знакомиться с методикой."),
    FaqItem("Кто видит мои данные?", "Ваши персональные данные обрабатываются согласно 152-ФЗ и хранятся на серверах в России. Доступ к ним имеет только администратор для верификации. Медицинская информация шифруется."),
    FaqItem("Как связаться с поддержкой?", "Если ваша заявка рассматривается дольше 48 часов или у вас возник вопрос, напишите нам на support@helpdesk.example"),
)

/**
 * Alpha is applied before clip and background, so the whole circle fades, including its number.
 * Colour priority is di, then cu, then neutral: if both flags are true the accent colour and check
 * icon win. A null num renders as "0" only when di is false.
 */
@Composable
fun stepBadge(num: Int?, di: Boolean, cu: Boolean, label: String, alpha: Float) {
    val colors = LocalAppColors.current
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier.size(32.dp).then(if (cu) Modifier.alpha(alpha) else Modifier).clip(CircleShape)
                .background(if (di) colors.accent else if (cu) colors.warning else colors.divider),
            contentAlignment = Alignment.Center,
        ) {
            if (di) Icon(Icons.Default.Check, null, Modifier.size(16.dp), tint = Color.White)
            else Text((num ?: 0).toString(), color = if (cu) Color.White else colors.textSecondary, fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold)
        }
        Spacer(Modifier.width(14.dp))
        // The label is dimmed only when both flags are false, so done and current steps share the
        // primary text colour.
        Text(label, color = if (!di && !cu) colors.textSecondary else colors.textPrimary, fontSize = 14.sp)
    }
}

@Composable
fun infoRow(num: String, text: String) {
    val colors = LocalAppColors.current
    Row(verticalAlignment = Alignment.Top) {
        // The circle uses the accent colour at 12% alpha as a tint, while the number inside uses
        // full accent for contrast.
        Box(
            Modifier.size(24.dp).clip(CircleShape).background(colors.accent.copy(alpha = 0.12f)),
            contentAlignment = Alignment.Center,
        ) {
            Text(num, color = colors.accent, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        }
        Spacer(Modifier.width(12.dp))
        // Rows align to the top so multi-line text grows downward from the circle; the 2dp top
        // padding moves the first line toward the middle of the 24dp circle.
        Text(text, Modifier.padding(top = 2.dp), color = colors.textPrimary, fontSize = 14.sp, lineHeight = 20.sp)
    }
}
