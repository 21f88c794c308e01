/*
 * Renders three sample channel rows stacked in the caller's column, separated by 8dp spacers, so
 * the row component can be viewed with varied unread counts and subtitle lengths.
 */
package com.midedor.designsystem.catalog

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.midedor.designsystem.components.MarChannelRow

@Composable
fun ColumnScope.DesignSystemCatalogChannelRows() {
    MarChannelRow(title = "Общий чат", subtitle = "Привет всем!", unread = 0)
    Spacer(Modifier.height(8.dp))
    MarChannelRow(title = "VIP-чат", subtitle = "Новое сообщение", unread = 3)
    Spacer(Modifier.height(8.dp))
    // A long subtitle paired with an unread count of 99 shows the row at its widest content.
    MarChannelRow(
        title = "Чат с Алисой",
        subtitle = "Очень длинный текст подписи который должен обрезаться многоточием",
        unread = 99,
    )
}
