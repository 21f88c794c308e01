/*
 * Draws a one-row, stateless search bar for the chat: a text field for the query, a match counter,
 * up/down arrows and a close button. The caller owns the query and the current match position and
 * passes them in each recomposition. User actions go straight out through the callbacks. The bar
 * changes nothing itself, so the caller must update query, matchCount and currentMatchIndex for
 * the screen to move.
 */
package com.midedor.app.ui.chat.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.midedor.app.ui.theme.CalmSpeechTheme

/**
 * currentMatchIndex is zero-based and is only read when matchCount is above zero. Every callback
 * is passed to its widget unchanged, so any wrap-around or bounds checks at the first or last
 * match belong to the caller.
 */
@Composable
fun ChatSearchBar(
    query: String,
    onQueryChange: (String) -> Unit,
    onClose: () -> Unit,
    matchCount: Int,
    totalMatchCount: Int,
    currentMatchIndex: Int,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
) {
    // All colours come from the app theme rather than Material defaults, so the bar follows theme
    // changes.
    val colors = CalmSpeechTheme.colors

    // The text field takes the width the row has left after the counter and buttons, which keep
    // their own sizes.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.surface)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Each keystroke goes to onQueryChange, and the field shows whatever query comes back. If
        // the caller drops the change, the text does not move. Transparent indicators hide the
        // underline, and the container matches the screen background.
        TextField(
            value = query,
            onValueChange = onQueryChange,
            placeholder = {
                Text(
                    "Поиск сообщений...", color = colors.placeholder,
                    fontSize = 14.sp
                )
            },
            leadingIcon = {
                Icon(
                    imageVector = Icons.Filled.Search,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = colors.textSecondary,
                )
            },
            modifier = Modifier.weight(1f),
            shape = RoundedCornerShape(12.dp),
            colors = TextFieldDefaults.colors(
                focusedContainerColor = colors.background,
                unfocusedContainerColor = colors.background,
                cursorColor = colors.primary,
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent,
            ),
            singleLine = true,
        )

        // Match counter
        if (query.isNotBlank()) {
            // The label is one-based for the user. With currentMatchIndex 2 and matchCount 5, it
            // shows "3 из 5". With no matches it shows just "0".
            val displayCount = if (matchCount == 0) "0" else "${currentMatchIndex + 1} из $matchCount"
            Text(
                text = displayCount,
                fontSize = 12.sp,
                color = colors.textSecondary,
                fontWeight = FontWeight.Medium,
            )
        }

        // Navigation arrows
        if (matchCount > 0) {
            // The arrows are drawn only when there is at least one match to step to.
            IconButton(onClick = onPrevious, modifier = Modifier.size(28.dp)) {
                Icon(
                    imageVector = Icons.Filled.KeyboardArrowUp,
                    contentDescription = "Предыдущее совпадение",
                    modifier = Modifier.size(20.dp),
                    tint = colors.primary,
                )
            }
            IconButton(onClick = onNext, modifier = Modifier.size(28.dp)) {
                Icon(
                    imageVector = Icons.Filled.KeyboardArrowDown,
                    contentDescription = "Следующее совпадение",
                    modifier = Modifier.size(20.dp),
                    tint = colors.primary,
                )
            }
        }

        // The close button is always shown, whatever the query or match count.
        IconButton(onClick = onClose, modifier = Modifier.size(28.dp)) {
            Icon(
                imageVector = Icons.Filled.Close,
                contentDescription = "Закрыть поиск",
                modifier = Modifier.size(18.dp),
                tint = colors.textSecondary,
            )
        }
    }
}
