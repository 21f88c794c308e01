// updateChangedFlags is only published for compiler-generated restart code
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.offlinecache.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import kotlin.jvm.functions.Function2
import settings.PreferenceSelector
import settings.ThemeSelector
import app.ui.screens.ThemeSettings

/**
 * Restart lambda that re-runs a settings selector with the stored ThemeSettings value and its
 * change callback.
 */
class ThemeSettingsContent(
    val value: ThemeSettings,
    val onChange: (ThemeSettings) -> Unit,
    val changedFlags: Int,
    val kind: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // kind 0 selects ThemeSelector, and every other value selects PreferenceSelector. Both
        // receive the same value, the same callback and the stored mask with its lowest bit set.
        when (kind) {
            0 -> ThemeSelector(value, onChange, composer, updateChangedFlags(changedFlags or 1))
            else -> PreferenceSelector(value, onChange, composer, updateChangedFlags(changedFlags or 1))
        }
    }
}
