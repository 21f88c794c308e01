/*
 * Renders one of two composable pieces from a single class: kind 0 draws the mute bottom sheet
 * body, with a title, a divider and one clickable row that runs onToggleMute and then onDismiss,
 * while any other kind draws a dropdown menu item that reports its option and closes the menu.
 * Each secondary constructor places its arguments into the untyped slots first, second and third
 * in a fixed order, and invoke casts them back by that same order. Reordering a constructor's
 * arguments without changing the matching casts would throw a ClassCastException at composition
 * time.
 */
package app.chat.ui3

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.chat.menu.MenuOption
import app.chat.menu.MenuOptionIcon
import app.ui.screens.AppColors

// Kind 0 is the content of the mute bottom sheet, any other kind is a dropdown menu item.
@Suppress("UNCHECKED_CAST")
class SheetOrMenuContent private constructor(
    private val kind: Int,
    private val colors: AppColors,
    private val checked: Boolean,
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
) {
    /**
     * Sheet form: isMuted becomes checked and drives the row's title and icon; the slots hold
     * title, onToggleMute and onDismiss.
     */
    constructor(
        colors: AppColors,
        title: String,
        onToggleMute: () -> Unit,
        onDismiss: () -> Unit,
        isMuted: Boolean,
    ) : this(0, colors, isMuted, title, onToggleMute, onDismiss)

    /**
     * Menu form: the slots hold onSelect, option and expanded, and checked only affects the item's
     * title.
     */
    constructor(
        onSelect: (MenuOption) -> Unit,
        option: MenuOption,
        checked: Boolean,
        colors: AppColors,
        expanded: MutableState<Boolean>,
    ) : this(1, colors, checked, onSelect, option, expanded)

    @Composable
    operator fun invoke(scope: ColumnScope): Unit {
        // The primary constructor is private, so kind is always 0 or 1 here.
        when (kind) {
            0 -> {
                val title = first as String
                val onToggleMute = second as () -> Unit
                val onDismiss = third as () -> Unit
                val menuModifier = Modifier.padding(bottom = 24.dp)
                Column(modifier = menuModifier) {
                    val titleStyle = MaterialTheme.typography.n
                    Text(
                        text = title,
                        modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
                        color = colors.textPrimary,
                        style = titleStyle,
                    )
                    HorizontalDivider(color = colors.divider.copy(alpha = 0.4f))
                    val menuItemColors = ListItemDefaults.colors(containerColor = colors.surface)
                    // Keyed on both callbacks, so a new DismissAndInvoke is built only when either
                    // one changes; a tap toggles mute first, then dismisses the sheet.
                    val onClick = remember(onToggleMute, onDismiss) { DismissAndInvoke(onToggleMute, onDismiss) }
                    val iconModifier = Modifier.clickable(onClick = onClick)
                    ListItem(
                        headlineContent = { MuteOptionTitle(checked, colors) },
                        modifier = iconModifier,
                        leadingContent = { MuteOptionIcon(checked, colors) },
                        colors = menuItemColors,
                    )
                }
            }
            else -> {
                val onSelect = first as (MenuOption) -> Unit
                val option = second as MenuOption
                val expanded = third as MutableState<Boolean>
                // Keyed on onSelect and option only; expanded is read from the state captured when
                // this lambda was first built.
                val onClick = remember(onSelect, option) {
                    {
                        onSelect(option)
                        // Clearing expanded after the selection closes the dropdown that owns this
                        // item.
                        expanded.value = false
                    }
                }
                DropdownMenuItem(
                    text = { MenuOptionTitle(checked, colors) },
                    onClick = onClick,
                    leadingIcon = { MenuOptionIcon(colors) },
                )
            }
        }
    }
}
