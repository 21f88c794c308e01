/*
 * Shows reaction chip samples in two rows, four chips in the first and three in the second, with a
 * mix of selected and unselected states. The rows stack vertically in the caller's Column and are
 * separated by an 8 dp spacer. Every chip gets an empty click handler and a fixed isSelected
 * value, so tapping a chip changes nothing.
 */
package com.midedor.designsystem.catalog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.midedor.designsystem.components.MarReactionChip

@Composable
internal fun ColumnScope.ReactionChipsSection() {
    // Chips in a row are spaced 8 dp apart, and their top edges line up if their heights differ.
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        MarReactionChip(emoji = "👍", count = 3, isSelected = false, onClick = {})
        MarReactionChip(emoji = "❤️", count = 12, isSelected = true, onClick = {})
        MarReactionChip(emoji = "😂", count = 1, isSelected = false, onClick = {})
        MarReactionChip(emoji = "🔥", count = 5, isSelected = true, onClick = {})
    }
    Spacer(Modifier.height(8.dp))
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The count of 99 is the largest in the catalog, and it sits next to small counts for
        // comparison.
        MarReactionChip(emoji = "🎉", count = 99, isSelected = false, onClick = {})
        MarReactionChip(emoji = "🙏", count = 7, isSelected = false, onClick = {})
        MarReactionChip(emoji = "😢", count = 2, isSelected = true, onClick = {})
    }
}
