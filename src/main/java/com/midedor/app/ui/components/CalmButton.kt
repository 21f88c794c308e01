package com.midedor.app.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.midedor.designsystem.components.MarButton
import com.midedor.designsystem.components.MarButtonStyle

/** App-side name of the design system button styles. */
typealias CalmButtonStyle = MarButtonStyle

/**
 * App-side name of the design system button [MarButton]: primary / secondary / text / danger,
 * full width, with a spinner while [loading].
 */
@Composable
fun CalmButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    style: CalmButtonStyle = CalmButtonStyle.PRIMARY,
    enabled: Boolean = true,
    loading: Boolean = false,
) {
    MarButton(
        text = text,
        onClick = onClick,
        modifier = modifier,
        style = style,
        isLoading = loading,
        isEnabled = enabled,
    )
}
