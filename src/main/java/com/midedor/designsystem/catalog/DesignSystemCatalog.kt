/*
 * Builds a scrollable catalog screen that shows the design system's colors, typography, buttons,
 * chips and player states over the theme's background color. DesignSystemCatalog puts a top app
 * bar above a scrolling column that calls Section once per group. The two previews wrap the
 * catalog in CalmSpeechTheme in light and dark mode, so the colors it reads come from each
 * variant.
 */
package com.midedor.designsystem.catalog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.midedor.designsystem.CalmSpeechTheme

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DesignSystemCatalog() {
    Surface(color = CalmSpeechTheme.colors.background) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier = Modifier.fillMaxSize(),
        ) {
            TopAppBar(title = { Text(text = "Design System Catalog") })

            // Padding follows verticalScroll, so the 16dp inset sits inside the scrolled content
            // and moves with it.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Section(title = "Colors") { ColorsReference() }
                Section(title = "Typography") { TypographyReference() }
                Section(title = "Buttons") { ButtonsReference() }
                Section(title = "Chips") { ChipsReference() }
                Section(title = "Player State Visualization") { PlayerReference() }
            }
        }
    }
}

/**
 * Section emits two children, the title Text and a Column, straight into the caller's column, so
 * the parent's 16dp spacing also falls between each title and its body.
 */
@Composable
private fun Section(
    title: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    Text(
        text = title,
        color = CalmSpeechTheme.colors.textPrimary,
        style = MaterialTheme.typography.titleMedium,
    )
    // This Column supplies the ColumnScope receiver that content needs and keeps its items stacked
    // without extra spacing.
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        content()
    }
}

@Preview
@Composable
private fun LightPreview() {
    CalmSpeechTheme(darkTheme = false) { DesignSystemCatalog() }
}

@Preview
@Composable
private fun DarkPreview() {
    CalmSpeechTheme(darkTheme = true) { DesignSystemCatalog() }
}
