/*
 * Packs two unrelated composables into one class. The private constructor stores a variant tag and
 * untyped slots, and each public constructor fills those slots in a fixed order.
 */
package app.chat.ui3

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.ui.screens.ColorsHolder
import app.ui.tabs.ChatTabs

class SwitchableContent private constructor(
    private val variant: Int,
    private val number: Int,
    private val target: Any,
    private val extra: Any,
) {
    constructor(unreadCount: Int, onClick: () -> Unit, modifier: Modifier) :
        this(0, unreadCount, onClick, modifier)

    constructor(colors: ColorsHolder, selectedTab: Int, onTabSelected: (Int) -> Unit) :
        this(1, selectedTab, colors, onTabSelected)

    @Suppress("UNCHECKED_CAST")
    @Composable
    operator fun invoke() {
        // Variant 0 draws ScrollToBottomButton and any other variant draws ChatTabs. Each cast
        // matches the order in which the public constructors fill the slots.
        when (variant) {
            0 -> ScrollToBottomButton(number, target as () -> Unit, extra as Modifier)
            else -> ChatTabs(target as ColorsHolder, number, extra as (Int) -> Unit)
        }
    }
}
