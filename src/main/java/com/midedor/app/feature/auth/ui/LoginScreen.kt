package com.midedor.app.feature.auth.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.midedor.app.ui.components.BackButton
import com.midedor.app.ui.components.CalmButton
import com.midedor.app.ui.components.CalmButtonStyle
import com.midedor.app.ui.components.CalmInput
import com.midedor.app.ui.theme.CalmSpeechTheme
import com.midedor.app.viewmodel.AuthViewModel
import com.midedor.designsystem.ShapeTokens

/** Passwords shorter than this are not sent; the server applies the same minimum. */
private const val MIN_PASSWORD_LENGTH = 8

/**
 * Sign-in with email or phone and password. [onLoginSuccess] runs once the submitted login opens
 * a session; [onPending] once it returns an account still waiting for verification.
 */
@Composable
fun LoginScreen(
    authViewModel: AuthViewModel,
    onBackClick: () -> Unit,
    onLoginSuccess: () -> Unit,
    onPending: () -> Unit,
) {
    val colors = CalmSpeechTheme.colors
    val uiState = authViewModel.uiState
    val focusManager = LocalFocusManager.current
    val passwordFocusRequester = remember { FocusRequester() }
    val lastLoginIdentifier by authViewModel.lastLoginIdentifier.collectAsState()

    var identifier by remember { mutableStateOf(lastLoginIdentifier) }
    var password by remember { mutableStateOf("") }
    // Set on submit, so a state that was already logged in or pending when the screen opened does
    // not move on by itself.
    var submitted by remember { mutableStateOf(false) }
    var showRecovery by remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        // An error left by an earlier screen is not shown here.
        authViewModel.clearError()
    }

    LaunchedEffect(submitted, uiState.isLoggedIn, uiState.isPending) {
        if (!submitted) return@LaunchedEffect
        if (uiState.isLoggedIn) onLoginSuccess() else if (uiState.isPending) onPending()
    }

    val passwordTooShort = password.isNotEmpty() && password.length < MIN_PASSWORD_LENGTH
    val canSubmit = identifier.isNotBlank() && password.length >= MIN_PASSWORD_LENGTH && !uiState.isLoading
    val submit = {
        if (canSubmit) {
            focusManager.clearFocus()
            submitted = true
            authViewModel.login(identifier.trim(), password)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .imePadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp)
    ) {
        Spacer(modifier = Modifier.height(20.dp))
        BackButton(onClick = onBackClick)
        Spacer(modifier = Modifier.height(20.dp))

        Text(
            text = "Вход",
            color = colors.textPrimary,
            style = MaterialTheme.typography.headlineLarge
        )

        Spacer(modifier = Modifier.height(28.dp))

        CalmInput(
            value = identifier,
            onValueChange = { identifier = it },
            label = "Email или телефон",
            placeholder = "user@mail.example",
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Email,
                imeAction = ImeAction.Next
            ),
            keyboardActions = KeyboardActions(
                onNext = { passwordFocusRequester.requestFocus() }
            )
        )

        Spacer(modifier = Modifier.height(18.dp))

        Text(text = "Пароль", color = colors.textSecondary, fontSize = 14.sp)
        Spacer(Modifier.height(6.dp))
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(passwordFocusRequester),
            singleLine = true,
            isError = passwordTooShort,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Password,
                imeAction = ImeAction.Done
            ),
            keyboardActions = KeyboardActions(onDone = { submit() }),
            shape = ShapeTokens.Input,
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = colors.primary,
                unfocusedBorderColor = colors.border,
                errorBorderColor = colors.error,
                focusedContainerColor = colors.surface,
                unfocusedContainerColor = colors.surface,
                focusedTextColor = colors.textPrimary,
                unfocusedTextColor = colors.textPrimary,
            ),
        )
        if (passwordTooShort) {
            Spacer(Modifier.height(4.dp))
            Text(
                text = "Пароль должен содержать минимум $MIN_PASSWORD_LENGTH символов",
                color = colors.error,
                fontSize = 13.sp
            )
        }

        uiState.error?.let { message ->
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = message,
                color = colors.error,
                style = MaterialTheme.typography.bodySmall
            )
        }

        Spacer(modifier = Modifier.height(24.dp))

        CalmButton(
            text = "Войти",
            onClick = submit,
            modifier = Modifier.fillMaxWidth(),
            enabled = canSubmit,
            loading = uiState.isLoading,
        )

        Spacer(modifier = Modifier.height(8.dp))

        CalmButton(
            text = "Восстановление пароля",
            onClick = { showRecovery = true },
            modifier = Modifier.align(Alignment.CenterHorizontally),
            style = CalmButtonStyle.TEXT,
        )

        Spacer(modifier = Modifier.height(24.dp))
    }

    if (showRecovery) {
        AlertDialog(
            onDismissRequest = { showRecovery = false },
            title = { Text("Восстановление пароля") },
            text = { Text("Для восстановления пароля обратитесь к администратору: admin@mail.example") },
            confirmButton = {
                TextButton(onClick = { showRecovery = false }) {
                    Text("Понятно", color = colors.primary)
                }
            },
            containerColor = colors.surface,
        )
    }
}
