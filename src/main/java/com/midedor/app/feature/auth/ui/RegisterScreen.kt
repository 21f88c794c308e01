/*
 * Registration request screen: the user types a name and a contact, ticks three consent boxes and
 * sends the two strings to AuthViewModel.register, which runs the request and reports back through
 * uiState. The form values live only in this composable's remembered state. The loading, error and
 * pending flags are read from the view model on each recomposition. On entry the screen clears any
 * earlier error, and when uiState.isPending becomes true it hands control to onRegisterSuccess.
 * The submit button stays disabled until both text fields hold non-blank text, every box is ticked
 * and no request is loading.
 */
package com.midedor.app.feature.auth.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.midedor.app.ui.components.BackButton
import com.midedor.app.ui.components.CalmButton
import com.midedor.app.ui.components.CalmInput
import com.midedor.app.ui.theme.CalmSpeechTheme
import com.midedor.app.viewmodel.AuthViewModel

/**
 * Callers supply the view model and two navigation callbacks. This function does not check the
 * contact's format itself. It only gates the button and forwards the raw strings to register.
 */
@Composable
fun RegisterScreen(
    authViewModel: AuthViewModel,
    onBackClick: () -> Unit,
    onRegisterSuccess: () -> Unit
) {
    // ============ Состояние экрана ============
    val colors = CalmSpeechTheme.colors
    // Read directly during composition, so the error text, button state and progress indicator
    // follow the view model's latest state. The pending effect below is keyed on the same object.
    val uiState = authViewModel.uiState

    val focusManager = LocalFocusManager.current
    // Remembered so the same requester survives recompositions. requestFocus only works once the
    // email field has attached it through Modifier.focusRequester, which happens further down in
    // the same composition.
    val emailFocusRequester = remember { FocusRequester() }

    // ============ Локальное состояние формы ============

    var name by remember { mutableStateOf("") }
    // Plain remember, not rememberSaveable: typed text and ticks survive recompositions but are
    // reset if the activity is recreated, for example on rotation.
    var emailOrPhone by remember { mutableStateOf("") }
    // All three consent flags start unchecked on each fresh entry, and each one is required by the
    // submit button's enabled condition.
    var personalDataConsentGiven by remember { mutableStateOf(false) }
    var privacyAccepted by remember { mutableStateOf(false) }
    var termsAccepted by remember { mutableStateOf(false) }

    // ============ Сбрасываем ошибку при открытии экрана ============
    LaunchedEffect(Unit) {
        // The Unit key never changes, so this runs only once, when the screen enters composition.
        // An error still held by the view model from an earlier action is therefore not shown on
        // arrival.
        authViewModel.clearError()
    }

    // ============ При успешной отправке заявки — покидаем экран ============
    LaunchedEffect(uiState.isPending) {
        // The effect restarts whenever isPending changes and navigates only on true; a change back
        // to false does nothing. If isPending is already true when the screen opens,
        // onRegisterSuccess is called straight away.
        if (uiState.isPending) onRegisterSuccess()
    }

    // ============ UI ============

    Column(
        modifier = Modifier
            .fillMaxSize()
            .imePadding()  // поднимаем контент при открытии клавиатуры
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp)
    ) {
        // The top gap and back button sit inside the scrolling column, so they scroll away with
        // the form rather than staying pinned. imePadding before verticalScroll adds bottom space
        // equal to the keyboard, so lower fields can still be scrolled into view.
        Spacer(modifier = Modifier.height(20.dp))
        BackButton(onClick = onBackClick)
        Spacer(modifier = Modifier.height(20.dp))

        Text(
            text = "Создать аккаунт",
            color = colors.textPrimary,
            style = MaterialTheme.typography.headlineLarge
        )

        Spacer(modifier = Modifier.height(6.dp))

        Text(
            text = "Оставьте заявку — администратор настроит ваш аккаунт",
            color = colors.textSecondary,
            style = MaterialTheme.typography.bodyLarge
        )

        Spacer(modifier = Modifier.height(28.dp))

        // ============ Поле имени ============
        CalmInput(
            value = name,
            onValueChange = { name = it },
            label = "Имя",
            placeholder = "Как к вам обращаться?",
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Text,
                imeAction = ImeAction.Next
            ),
            keyboardActions = KeyboardActions(
                onNext = { emailFocusRequester.requestFocus() }
            )
        )

        Spacer(modifier = Modifier.height(18.dp))

        // ============ Поле контакта ============
        CalmInput(
            value = emailOrPhone,
            onValueChange = { emailOrPhone = it },
            label = "Email",
            placeholder = "user@mail.example",
            modifier = Modifier.focusRequester(emailFocusRequester),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Email,
                imeAction = ImeAction.Done
            ),
            keyboardActions = KeyboardActions(
                onDone = { focusManager.clearFocus() }
            )
        )

        // Shown only while uiState.error is non-null. The spacer sits inside let as well, so no
        // extra gap is left when there is no message.
        uiState.error?.let { message ->
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = message,
                color = colors.error,
                style = MaterialTheme.typography.bodySmall
            )
        }

        Spacer(modifier = Modifier.height(24.dp))

        // This inner column adds 2dp of horizontal inset to the checkbox block only, on top of the
        // outer 24dp padding.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 2.dp)
        ) {
            // ============ Чекбокс — обработка ПДн ============
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top
            ) {
                // Each checkbox writes straight into its own flag. With Alignment.Top on the row,
                // the box lines up with the first line of a label that may wrap.
                Checkbox(
                    checked = personalDataConsentGiven,
                    onCheckedChange = { personalDataConsentGiven = it },
                    modifier = Modifier.size(28.dp),
                    colors = CheckboxDefaults.colors(
                        checkedColor = colors.primary,
                        uncheckedColor = colors.textSecondary,
                        checkmarkColor = colors.surface
                    )
                )

                Spacer(modifier = Modifier.size(10.dp))

                // Weight 1f gives the label all the width left after the 28dp box and 10dp gap, so
                // long text wraps instead of being pushed off screen.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "Согласие на обработку персональных данных",
                        color = colors.textPrimary,
                        fontSize = 13.sp,
                        lineHeight = 18.sp
                    )

                    Spacer(modifier = Modifier.height(4.dp))

                    // Rebuilt on each recomposition. It holds three tappable segments joined by
                    // dot separators that carry only a style, so a tap on a separator opens
                    // nothing.
                    val consentLinksText = buildAnnotatedString {
                        val linkStyle = SpanStyle(
                            color = colors.primary,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Medium
                        )
                        val separatorStyle = SpanStyle(
                            color = colors.textSecondary,
                            fontSize = 12.sp
                        )
                        // LinkAnnotation.Url makes Text open the address through the platform URI
                        // handler when this segment is tapped, so no custom click handler is
                        // needed.
                        withLink(LinkAnnotation.Url("https://app.example/legal/consent")) {
                            withStyle(linkStyle) { append("Согласие ПДн") }
                        }
                        withStyle(separatorStyle) { append("  ·  ") }
                        withLink(LinkAnnotation.Url("https://app.example/legal/personal-data")) {
                            withStyle(linkStyle) { append("Политика ПДн") }
                        }
                        withStyle(separatorStyle) { append("  ·  ") }
                        withLink(LinkAnnotation.Url("https://app.example/legal/user-rights")) {
                            withStyle(linkStyle) { append("Мои права") }
                        }
                    }
                    // The TextStyle sets size and line height for the whole string. The span
                    // styles inside override colour and weight for each segment.
                    Text(
                        text = consentLinksText,
                        style = TextStyle(fontSize = 12.sp, lineHeight = 18.sp)
                    )
                }
            }

            Spacer(modifier = Modifier.height(12.dp))

            // ============ Чекбокс — политика конфиденциальности ============
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top
            ) {
                Checkbox(
                    checked = privacyAccepted,
                    onCheckedChange = { privacyAccepted = it },
                    modifier = Modifier.size(28.dp),
                    colors = CheckboxDefaults.colors(
                        checkedColor = colors.primary,
                        uncheckedColor = colors.textSecondary,
                        checkmarkColor = colors.surface
                    )
                )

                Spacer(modifier = Modifier.size(10.dp))

                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "Принимаю Политику конфиденциальности",
                        color = colors.textPrimary,
                        fontSize = 13.sp,
                        lineHeight = 18.sp
                    )

                    Spacer(modifier = Modifier.height(4.dp))

                    // Unlike the first row, this label has a single link and no separators, built
                    // inline rather than in a named value.
                    Text(
                        text = buildAnnotatedString {
                            val linkStyle = SpanStyle(
                                color = colors.primary,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Medium
                            )
                            withLink(LinkAnnotation.Url("https://app.example/legal/privacy")) {
                                withStyle(linkStyle) { append("Политика конфиденциальности") }
                            }
                        },
                        style = TextStyle(fontSize = 12.sp, lineHeight = 18.sp)
                    )
                }
            }

            Spacer(modifier = Modifier.height(12.dp))

            // ============ Чекбокс — условия использования ============
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top
            ) {
                Checkbox(
                    checked = termsAccepted,
                    onCheckedChange = { termsAccepted = it },
                    modifier = Modifier.size(28.dp),
                    colors = CheckboxDefaults.colors(
                        checkedColor = colors.primary,
                        uncheckedColor = colors.textSecondary,
                        checkmarkColor = colors.surface
                    )
                )

                Spacer(modifier = Modifier.size(10.dp))

                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "Принимаю Условия использования",
                        color = colors.textPrimary,
                        fontSize = 13.sp,
                        lineHeight = 18.sp
                    )

                    Spacer(modifier = Modifier.height(4.dp))

                    // Same pattern as the privacy row: one styled link under the label, built
                    // inline each recomposition.
                    Text(
                        text = buildAnnotatedString {
                            val linkStyle = SpanStyle(
                                color = colors.primary,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Medium
                            )
                            withLink(LinkAnnotation.Url("https://app.example/legal/terms")) {
                                withStyle(linkStyle) { append("Условия использования") }
                            }
                        },
                        style = TextStyle(fontSize = 12.sp, lineHeight = 18.sp)
                    )
                }
            }
        }

        Spacer(modifier = Modifier.height(24.dp))

        // ============ Кнопка отправки заявки ============
        // Неактивна, пока не введены имя и email/телефон и не отмечены все чекбоксы.
        Spacer(modifier = Modifier.weight(1f))

        // onClick clears the error before calling register, so an old message disappears as soon
        // as a new attempt starts. isNotBlank rejects whitespace-only input: a name of three
        // spaces keeps the button off, but " Anna " enables it and is sent with its spaces, since
        // nothing here trims. The !isLoading term keeps a second tap from starting another request
        // while one is running, and loading passes the same flag so the button can show progress.
        CalmButton(
            text = "Отправить заявку",
            onClick = {
                authViewModel.clearError()
                authViewModel.register(name, emailOrPhone)
            },
            enabled = name.isNotBlank() && emailOrPhone.isNotBlank()
                        && personalDataConsentGiven
                        && privacyAccepted
                        && termsAccepted
                        && !uiState.isLoading,
            loading = uiState.isLoading
        )

        // This bottom gap keeps the button clear of the lower edge when the form is scrolled all
        // the way down.
        Spacer(modifier = Modifier.height(36.dp))
    }
}
