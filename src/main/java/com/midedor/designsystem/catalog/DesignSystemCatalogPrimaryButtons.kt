/*
 * Lays out one button for each of the four styles, then a loading primary button and a disabled
 * primary button, all in the caller's column with 8dp gaps between them. Every onClick is an empty
 * lambda, so tapping any sample does nothing.
 */
package com.midedor.designsystem.catalog

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.midedor.designsystem.components.MarButton
import com.midedor.designsystem.components.MarButtonStyle

@Composable
fun ColumnScope.DesignSystemCatalogPrimaryButtons() {
    MarButton(text = "Primary", onClick = {}, style = MarButtonStyle.PRIMARY)
    Spacer(Modifier.height(8.dp))
    MarButton(text = "Secondary", onClick = {}, style = MarButtonStyle.SECONDARY)
    Spacer(Modifier.height(8.dp))
    MarButton(text = "Danger", onClick = {}, style = MarButtonStyle.DANGER)
    Spacer(Modifier.height(8.dp))
    MarButton(text = "Text button", onClick = {}, style = MarButtonStyle.TEXT)
    Spacer(Modifier.height(8.dp))
    // This uses the same primary style as the first button with isLoading set, so the loading flag
    // is the only difference between the two.
    MarButton(text = "Loading…", onClick = {}, style = MarButtonStyle.PRIMARY, isLoading = true)
    Spacer(Modifier.height(8.dp))
    MarButton(text = "Disabled", onClick = {}, style = MarButtonStyle.PRIMARY, isEnabled = false)
}
