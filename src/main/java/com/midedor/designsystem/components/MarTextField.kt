/*
 * Renders a full-width, single-line outlined text input in the Mar theme, optionally masking input
 * as a password and showing an error message below it. The caller owns the text: value is shown as
 * given and each edit is passed only to onValueChange. A non-null errorText drives the error state
 * and border, the field's error semantics and the message row together.
 */
package com.midedor.designsystem.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.error
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.midedor.designsystem.MarTheme
import com.midedor.designsystem.ShapeTokens

/**
 * Универсальное поле ввода. Отображает плейсхолдер, текст ошибки, поддерживает пароль.
 */
@Composable
fun MarTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    errorText: String? = null,
    isSecure: Boolean = false,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    accessibilityLabel: String? = null,
    accessibilityHint: String? = null,
) {
    val colors = MarTheme.colors
    // The accessibility label wins only when it is non-null and non-empty; otherwise the
    // placeholder is used, so a null label with placeholder "Email" yields "Email".
    val labelText = accessibilityLabel.takeUnless { it.isNullOrEmpty() } ?: placeholder

    Column(modifier = modifier.fillMaxWidth()) {
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .fillMaxWidth()
                .semantics(mergeDescendants = false) {
                    // The spoken description joins the label and the hint with ". " when the hint
                    // is non-empty, e.g. label "Email" and hint "Required" give "Email. Required";
                    // with no hint it is the label alone.
                    contentDescription = buildString {
                        append(labelText)
                        accessibilityHint?.takeIf { it.isNotEmpty() }?.let {
                            append(". ")
                            append(it)
                        }
                    }
                    // Only null counts as no error here and in isError, so an empty errorText
                    // still marks the field as invalid.
                    errorText?.let { error(it) }
                },
            isError = errorText != null,
            visualTransformation = if (isSecure) PasswordVisualTransformation() else VisualTransformation.None,
            keyboardOptions = keyboardOptions,
            placeholder = { Text(placeholder, color = colors.placeholder) },
            singleLine = true,
            shape = ShapeTokens.Input,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = colors.textPrimary,
                unfocusedTextColor = colors.textPrimary,
                focusedContainerColor = colors.surface,
                unfocusedContainerColor = colors.surface,
                cursorColor = colors.primary,
                focusedBorderColor = colors.primary,
                unfocusedBorderColor = colors.border,
                errorBorderColor = colors.error,
            )
        )
        // The message row appears only with an error, separated from the field by a 4dp gap.
        if (errorText != null) {
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = errorText,
                modifier = Modifier.semantics(mergeDescendants = false) {
                    // A polite live region lets screen readers announce the error when it appears
                    // or changes without interrupting current speech.
                    liveRegion = LiveRegionMode.Polite
                    contentDescription = "Ошибка: $errorText"
                },
                color = colors.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
