/*
 * Shows a blocking consent dialog for the extended category of personal data and passes the user's
 * choice to the caller's callbacks. Accepting calls onAccept directly. Declining first sets a
 * remembered flag that replaces the main dialog with a second confirmation dialog. That dialog's
 * confirm button calls onDecline, and its cancel button clears the flag to bring the main dialog
 * back. Neither dialog closes on back press or an outside tap, so a button press is the only way
 * forward; a separate link button opens the full consent text in an external viewer.
 */
package com.midedor.app.ui.onboarding

import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.midedor.app.ui.theme.CalmSpeechTheme
import com.midedor.designsystem.ShapeTokens

/**
 * The caller decides what accepting and declining mean, since this composable only reports the
 * choice and never hides itself. Whichever dialog is showing stays on screen until the caller
 * removes the composable from composition.
 */
@Composable
fun SpecialCategoryConsentDialog(
    onAccept: () -> Unit,
    onDecline: () -> Unit,
) {
    val colors = CalmSpeechTheme.colors
    // Read here during composition because the link button's click handler runs outside
    // composition, where LocalContext cannot be read.
    val context = LocalContext.current
    // Kept with remember, so it survives recomposition but resets to false if the dialog leaves
    // composition and comes back. Only the main dialog's decline button sets it to true, and only
    // the confirmation's cancel button clears it.
    var showDeclineConfirmation by remember { mutableStateOf(false) }

    // Decline confirmation
    if (showDeclineConfirmation) {
        AlertDialog(
            onDismissRequest = { /* Cannot dismiss — must choose */ },
            title = {
                Text(
                    text = "Выйти из аккаунта?",
                    style = MaterialTheme.typography.titleMedium,
                    color = colors.textPrimary,
                )
            },
            text = {
                Text(
                    text = "Без согласия использование приложения невозможно. " +
                        "Если вы откажетесь, вы будете выведены из аккаунта.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = colors.textSecondary,
                )
            },
            confirmButton = {
                TextButton(onClick = onDecline) {
                    // Confirming the exit calls onDecline without clearing the flag, so the
                    // confirmation stays up until the caller reacts.
                    Text(
                        text = "Выйти",
                        color = colors.textSecondary,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            },
            dismissButton = {
                TextButton(onClick = { showDeclineConfirmation = false }) {
                    Text(
                        text = "Отмена",
                        color = colors.primary,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            },
            containerColor = colors.surface,
            properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false),
        )
        // The early return keeps the main consent dialog out of composition while the confirmation
        // is showing, so only one dialog is on screen at a time.
        return
    }

    AlertDialog(
        onDismissRequest = { /* Cannot dismiss without choice */ },
        title = {
            Text(
                text = "Согласие на обработку расширенной категории ПДн (ст. 10 ФЗ-152)",
                style = MaterialTheme.typography.titleMedium,
                color = colors.textPrimary,
            )
        },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(200.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
                // The fixed 200 dp column height and vertical scroll keep the long consent body
                // inside the dialog. The body and the link below it scroll together rather than
                // stretching the dialog.
                Text(
                    text = buildConsentText(),
                    style = MaterialTheme.typography.bodySmall,
                    color = colors.textSecondary,
                )
                Spacer(modifier = Modifier.height(8.dp))
                // Link to hosted full text
                val annotated = buildAnnotatedString {
                    // Only the link label gets primary colour and underline, so it reads as a link
                    // inside a plain TextButton.
                    withStyle(
                        SpanStyle(
                            color = colors.primary,
                            textDecoration = TextDecoration.Underline,
                        ),
                    ) {
                        append("Читать полный текст согласия")
                    }
                }
                // The NEW_TASK flag lets startActivity open the external viewer even when the
                // context is not an Activity.
                TextButton(
                    onClick = {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(FULL_CONSENT_URL))
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        context.startActivity(intent)
                    },
                    modifier = Modifier.padding(0.dp),
                ) {
                    Text(text = annotated, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    Log.d("SpecialCategoryConsent", "[CONSENT] Принять clicked")
                    onAccept()
                },
                shape = ShapeTokens.button,
                colors = ButtonDefaults.buttonColors(
                    containerColor = CalmSpeechTheme.colors.primary,
                    contentColor = Color.White,
                ),
            ) {
                // Accepting has no confirmation step; the click writes a debug log line and then
                // calls onAccept.
                Text(text = "Принять", style = MaterialTheme.typography.labelLarge)
            }
        },
        dismissButton = {
            TextButton(
                onClick = {
                    Log.d("SpecialCategoryConsent", "[CONSENT] Отказаться clicked")
                    showDeclineConfirmation = true
                },
            ) {
                // This button never calls onDecline itself. It only switches to the confirmation
                // step, so a single tap cannot decline.
                Text(
                    text = "Отказаться",
                    color = CalmSpeechTheme.colors.textSecondary,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        },
        containerColor = colors.surface,
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false),
    )
}

/**
 * Returns the consent body as one string. The literal starts at column zero, so trimIndent mainly
 * removes the blank first and last lines that the opening and closing quotes create. The blank
 * lines inside remain as paragraph breaks between the listed data, purpose, storage and withdrawal
 * terms.
 */
private fun buildConsentText(): String = """
Я, являясь субъектом персональных данных, в соответствии со статьёй 10 Федерального закона от 27.07.2006 № 152-ФЗ «О персональных данных», даю отдельное согласие Индивидуальному предпринимателю Ивановой Анне Сергеевне (ИНН 123456789012) на обработку расширенной категории персональных данных:

— пользовательский контент о моих речевых особенностях, размещаемый мной добровольно (текстовые сообщения, записи о практике речи, голосовые и видеосообщения);
— иной пользовательский контент, который я добровольно размещаю в приложении.

Указанная информация не является медицинскими данными в значении ФЗ-323, поскольку Сервис не оказывает медицинских услуг и работает в педагогическом контексте (ФЗ-273). В качестве дополнительной меры защиты Оператор относит её к расширенной категории по ст.10 ФЗ-152.

Цель обработки: предоставление peer-support коммуникационного сервиса «Марианна», обмен опытом с участниками сообщества, методические консультации специалиста по речи.

Обработка осуществляется с применением средств шифрования. Данные хранятся на серверах в Российской Федерации. Согласие действует до его отзыва.

Вы вправе отозвать согласие в любой момент — это повлечёт прекращение доступа к сервису.
""".trimIndent()

/**
 * Address of the hosted full consent text. It is parsed into a Uri only when the link button is
 * tapped, not when the dialog is composed.
 */
private const val FULL_CONSENT_URL = "https://consent-docs.example/legal/special-category-consent"
