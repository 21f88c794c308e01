/*
 * Draws a horizontally scrolling row of tappable hashtag pills: curated labels come first, then
 * the plain tags that no curated label already covers. The caller owns the selection, so the bar
 * only highlights the pill that equals selectedTag and passes every tap to onTagSelected. Curated
 * labels flagged as pinned also show a pin mark.
 */
package com.midedor.app.ui.chat.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.midedor.app.ui.theme.CalmSpeechTheme
import com.midedor.designsystem.CalmColors
import com.midedor.shared.domain.model.ChannelHashtag

/**
 * Горизонтальная панель тегов-фильтров.
 * Теги отображаются как pills.
 */
@Composable
fun TagFilterBar(
    tags: List<String>,
    selectedTag: String?,
    onTagSelected: (String) -> Unit,
    curated: List<ChannelHashtag> = emptyList(),
) {
    val colors = CalmSpeechTheme.colors
    // Скомбинировать куратированные + авто-теги (авто добавляются в конец)
    val curatedTags = curated.map { it.label }
    // Pinned state is looked up by label, so any tag whose text matches a pinned curated label
    // shows the pin.
    val pinnedSet = curated.filter { it.isPinned }.map { it.label }.toSet()
    // Matching is exact string equality and is case-sensitive. Duplicates inside either list are
    // kept.
    val autoOnly = tags.filter { it !in curatedTags }
    // Example: curated [a, b] and tags [b, c] give [a, b, c].
    val mergedTags = curatedTags + autoOnly
    // The padding comes before horizontalScroll, so it stays fixed around the viewport and does
    // not scroll with the content.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.surface)
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // A null selectedTag matches no pill, so every pill is drawn unselected.
        mergedTags.forEach { tag ->
            val isSelected = tag == selectedTag
            val isPinned = tag in pinnedSet
            // A tap always reports its tag, even when that tag is already selected. Whether the
            // tap toggles the selection is up to the caller.
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .background(
                        if (isSelected) colors.primary
                        else CalmColors.PrimaryAlpha08,
                    )
                    .clickable { onTagSelected(tag) }
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                if (isPinned) {
                    Text("📌", fontSize = 10.sp)
                }
                Text(
                    "#$tag",
                    color = if (isSelected) Color.White else colors.primary,
                    fontSize = 13.sp,
                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
                )
            }
        }
    }
}
