package com.midedor.app.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.midedor.app.ui.theme.CalmSpeechTheme
import com.midedor.designsystem.ShapeTokens

/**
 * Surface card with the design system's card shape and border. Clickable when [onClick] is given;
 * [onMenu] adds a menu button in the top-right corner.
 */
@Composable
fun CalmCard(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    onMenu: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = CalmSpeechTheme.colors
    val body: @Composable () -> Unit = {
        Box {
            Column(modifier = Modifier.padding(16.dp), content = content)
            if (onMenu != null) {
                IconButton(onClick = onMenu, modifier = Modifier.align(Alignment.TopEnd)) {
                    Icon(Icons.Filled.MoreVert, contentDescription = "Меню", tint = colors.textSecondary)
                }
            }
        }
    }
    if (onClick != null) {
        Surface(
            onClick = onClick,
            modifier = modifier,
            shape = ShapeTokens.Card,
            color = colors.surface,
            border = BorderStroke(1.dp, colors.border),
            content = body,
        )
    } else {
        Surface(
            modifier = modifier,
            shape = ShapeTokens.Card,
            color = colors.surface,
            border = BorderStroke(1.dp, colors.border),
            content = body,
        )
    }
}
