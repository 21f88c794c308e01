/*
 * Restarts SettingsToggleRow with its captured icon, colors, label, checked state and change
 * callback. The Int argument is ignored, and the stored mask gets its low bit set to force
 * recomposition.
 */
package app.offlinecache.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.graphics.vector.ImageVector

// Recomposes a settings toggle row with the captured arguments.
class ToggleRowContent(
    val icon: ImageVector,
    val backgroundColor: Long,
    val contentColor: Long,
    val text: String,
    val checked: Boolean,
    val onCheckedChange: (Boolean) -> Unit,
    val changedFlags: Int,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, force: Int) {
        SettingsToggleRow(icon, backgroundColor, contentColor, text, checked, onCheckedChange, composer, updateChangedFlags(changedFlags or 1))
    }
}
