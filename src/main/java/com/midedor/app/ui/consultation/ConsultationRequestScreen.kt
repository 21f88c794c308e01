/*
 * Renders a scrollable consultation request form whose name and contact fields are pre-filled from
 * the profile held by ProfileViewModel. The five field values and a `submitted` flag live in local
 * Compose state. Pressing the button checks the three required fields and hands the values to
 * ConsultationViewModel.submit. Two effects watch that view model's uiState: one shows a toast,
 * resets the state and navigates back on success, and the other toasts any error message.
 */
package com.midedor.app.ui.consultation

import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.midedor.app.ui.components.BackButton
import com.midedor.app.ui.components.CalmButton
import com.midedor.app.ui.components.CalmInput
import com.midedor.app.ui.theme.CalmSpeechTheme
import com.midedor.designsystem.dmSerifDisplay
import com.midedor.app.viewmodel.ConsultationViewModel
import com.midedor.app.viewmodel.ProfileViewModel

/**
 * Gets both view models from its caller; onBackClick serves as the back button handler and as the
 * exit after a successful submission.
 */
@Composable
fun ConsultationRequestScreen(
    consultationViewModel: ConsultationViewModel,
    profileViewModel: ProfileViewModel,
    onBackClick: () -> Unit
) {
    val colors = CalmSpeechTheme.colors
    val state = consultationViewModel.uiState
    val profile = profileViewModel.uiState.profile
    val context = LocalContext.current

    // Keyed on profile?.id, so when the profile id changes (for example from null to a loaded id),
    // the field is rebuilt from the new profile and any typed name is lost. While the id stays the
    // same, the user's edits are kept.
    var name by remember(profile?.id) { mutableStateOf(profile?.name ?: "") }
    // Prefers email, falls back to phone, then to an empty string. An email that is an empty
    // string is not null, so it wins over the phone.
    var contact by remember(profile?.id) { mutableStateOf(profile?.email ?: profile?.phone ?: "") }
    // Unlike name and contact, this field and the ones below are not keyed, so a profile change
    // leaves them as they are.
    var topic by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("") }
    var preferredDate by remember { mutableStateOf("") }
    // Hides validation errors until the first press of the submit button, so an untouched form
    // opens without red fields.
    var submitted by remember { mutableStateOf(false) }

    // Runs again only when submitSuccess changes value. resetState is called before onBackClick,
    // so the success flag is cleared before leaving the screen.
    LaunchedEffect(state.submitSuccess) {
        if (state.submitSuccess) {
            Toast.makeText(
                context,
                "Заявка отправлена! Администратор свяжется с вами",
                Toast.LENGTH_LONG
            ).show()
            consultationViewModel.resetState()
            onBackClick()
        }
    }

    // Keyed on the error value, so the same message arriving twice in a row does not show a second
    // toast. A null error does nothing.
    LaunchedEffect(state.error) {
        state.error?.let {
            Toast.makeText(context, it, Toast.LENGTH_LONG).show()
        }
    }

    // imePadding comes before verticalScroll, so the keyboard shrinks the scrolling area and lower
    // fields can be scrolled into view. The 16.dp padding sits inside the scrolled content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .imePadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            BackButton(onClick = onBackClick)
            Spacer(modifier = Modifier.width(12.dp))
            Text(
                text = "Запись на консультацию",
                color = colors.textPrimary,
                fontSize = 22.sp,
                fontFamily = dmSerifDisplay,
                fontWeight = FontWeight.Normal
            )
        }

        Spacer(modifier = Modifier.height(16.dp))

        Text(
            text = "Оставьте заявку и администратор свяжется с вами в ближайшее время.",
            color = colors.textSecondary,
            fontSize = 14.sp
        )

        Spacer(modifier = Modifier.height(20.dp))

        // isBlank treats whitespace-only input as empty. "   " shows the error once submitted is
        // true.
        CalmInput(
            value = name,
            onValueChange = { name = it },
            label = "Имя",
            placeholder = "Ваше имя",
            error = if (submitted && name.isBlank()) "Введите имя" else null
        )

        Spacer(modifier = Modifier.height(12.dp))

        CalmInput(
            value = contact,
            onValueChange = { contact = it },
            label = "Контакт для связи",
            placeholder = "Email или телефон",
            error = if (submitted && contact.isBlank()) "Укажите контакт" else null
        )

        Spacer(modifier = Modifier.height(12.dp))

        // Optional field: it has no error, and a blank value is sent as null.
        CalmInput(
            value = preferredDate,
            onValueChange = { preferredDate = it },
            label = "Желаемая дата (необязательно)",
            placeholder = "Например: на следующей неделе"
        )

        Spacer(modifier = Modifier.height(12.dp))

        CalmInput(
            value = topic,
            onValueChange = { topic = it },
            label = "Тема",
            placeholder = "Коротко о чём хотите поговорить",
            error = if (submitted && topic.isBlank()) "Введите тему" else null
        )

        Spacer(modifier = Modifier.height(12.dp))

        CalmInput(
            value = message,
            onValueChange = { message = it },
            label = "Сообщение (необязательно)",
            placeholder = "Опишите вопрос подробнее...",
            singleLine = false
        )

        Spacer(modifier = Modifier.height(24.dp))

        // submitted is set before the check, so a failed attempt still reveals the errors. Submit
        // runs only when name, contact and topic are all non-blank, and blank message or date
        // values become null through ifBlank. The button is disabled while isSubmitting, so extra
        // presses during a request do not reach onClick.
        CalmButton(
            text = "Отправить заявку",
            onClick = {
                submitted = true
                if (name.isNotBlank() && contact.isNotBlank() && topic.isNotBlank()) {
                    consultationViewModel.submit(
                        name = name,
                        contact = contact,
                        topic = topic,
                        message = message.ifBlank { null },
                        preferredDate = preferredDate.ifBlank { null }
                    )
                }
            },
            enabled = !state.isSubmitting,
            loading = state.isSubmitting
        )

        Spacer(modifier = Modifier.height(24.dp))
    }
}
