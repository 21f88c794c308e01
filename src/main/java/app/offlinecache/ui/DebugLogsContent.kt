/*
 * Renders two pieces of UI that share one MutableState: a settings row with a switch, and a list
 * chip. The ColumnScope Content shows a bold title, a switch that reads and writes flagState as a
 * Boolean, and a caption below it. The LazyItemScope Content shows a FilterChip that is selected
 * while flagState is null and sets it back to null on click. Both write the same state, so a null
 * stored by the chip and a Boolean stored by the switch pass through it.
 */
package app.offlinecache.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.midedor.designsystem.CalmColors
import com.midedor.designsystem.CalmSpeechColors

class DebugLogsContent(
    private val kind: Int,
    private val colors: CalmSpeechColors,
    private val flagState: MutableState<Any?>,
) {
    @Composable
    fun ColumnScope.Content() {
        // Horizontal 16dp and vertical 12dp padding frame the whole row plus caption block.
        Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the title all the width the switch leaves, so a long title
                // wraps instead of pushing the switch off the right edge.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "Диагностические логи (admin)",
                        color = colors.textPrimary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                // The cast requires flagState to hold a Boolean whenever this recomposes; each
                // toggle stores the new Boolean back, which the switch reads on the next
                // composition.
                Switch(
                    checked = flagState.value as Boolean,
                    onCheckedChange = { flagState.value = it },
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = colors.primary,
                        checkedTrackColor = CalmColors.PrimaryAlpha15,
                        uncheckedThumbColor = CalmColors.Placeholder,
                        uncheckedTrackColor = CalmColors.Border,
                        uncheckedBorderColor = CalmColors.Border,
                    ),
                )
            }
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = "Локально на устройстве. Кнопка появится на всех экранах.",
                color = colors.textSecondary,
                fontSize = 11.sp,
            )
        }
    }

    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    fun LazyItemScope.Content() {
        val isAllSelected = flagState.value == null
        // Clicking only ever stores null, so the chip cannot deselect itself; another writer must
        // store a non-null value.
        FilterChip(
            selected = isAllSelected,
            onClick = { flagState.value = null },
            label = { Text("Все") },
            colors = FilterChipDefaults.filterChipColors(
                selectedContainerColor = CalmColors.PrimaryAlpha15,
                selectedLabelColor = colors.primary,
            ),
        )
    }
}
