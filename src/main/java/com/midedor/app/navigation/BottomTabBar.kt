/*
 * Draws a bottom navigation bar: a thin divider above a row holding one clickable icon-and-label
 * column per BottomTab entry, in enum order. A tab counts as selected when its route equals
 * currentRoute, and it then gets the primary tint and semibold label. Taps only call
 * onTabSelected, so the caller must update currentRoute for the highlight to move. The private
 * icon extension supplies each tab's outlined icon.
 */
package com.midedor.app.navigation

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.ViewHeadline
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.midedor.app.ui.theme.CalmSpeechTheme

@Composable
fun BottomTabBar(
    currentRoute: String?,
    onTabSelected: (BottomTab) -> Unit,
    modifier: Modifier = Modifier
) {
    val colors = CalmSpeechTheme.colors
    Column(modifier = modifier) {
        HorizontalDivider(thickness = 1.dp, color = colors.border)
        // The background comes before navigationBarsPadding, so the surface color also fills the
        // system navigation inset. The height applies after that padding, so on a 24dp inset the
        // bar is 86dp tall and the tabs keep 62dp.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(colors.surface)
                .navigationBarsPadding()
                .height(62.dp),
            horizontalArrangement = Arrangement.SpaceAround,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A tab is highlighted only on an exact route match; if nothing matches, every tab
            // takes the secondary tint.
            BottomTab.entries.forEach { tab ->
                val selected = currentRoute == tab.route
                // The icon and the label share this tint, so both change color together.
                val tint = if (selected) colors.primary else colors.textSecondary
                val fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium
                // Each tab keeps its own remembered interaction source across recompositions.
                val interactionSource = remember { MutableInteractionSource() }

                // With indication set to null there is no ripple, so the tint change after the
                // caller updates currentRoute is the only visible tap feedback.
                Column(
                    modifier = Modifier
                        .clickable(
                            interactionSource = interactionSource,
                            indication = null,
                            onClick = { onTabSelected(tab) }
                        )
                        .padding(horizontal = 16.dp, vertical = 4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    Icon(
                        imageVector = tab.icon(),
                        contentDescription = tab.label,
                        modifier = Modifier.size(24.dp),
                        tint = tint
                    )
                    Text(
                        text = tab.label,
                        color = tint,
                        fontWeight = fontWeight,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
        }
    }
}

// Outlined icon shown for each bottom tab.
private fun BottomTab.icon(): ImageVector = when (this) {
    // The when has no else branch, so a new BottomTab entry will not compile until it gets an icon
    // here.
    BottomTab.FEED -> Icons.Outlined.ViewHeadline
    BottomTab.CHATS -> Icons.Outlined.ChatBubbleOutline
    BottomTab.PROFILE -> Icons.Outlined.Person
}
