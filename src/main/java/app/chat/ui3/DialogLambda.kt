/*
 * Stores the arguments of one of two composable calls so that a later invoke with a Composer can
 * replay that call. Each constructor fixes kind: the channel constructor sets 0 and the title
 * constructor sets 1. The untyped fields primary, secondary and callback are then cast back
 * according to kind, so they only make sense when read together with it.
 */
package app.chat.ui3

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import com.midedor.shared.domain.model.Channel

// Restart callback: kind 0 re-invokes ChannelItem, kind 1 re-invokes SwitchSettingItem with the captured arguments.
class DialogLambda : (Composer, Int) -> Unit {
    val kind: Int
    val primary: Any
    val firstFlag: Boolean
    val secondFlag: Boolean
    val secondary: Any
    val callback: Function<Unit>
    val changed: Int

    constructor(
        channel: Channel,
        firstFlag: Boolean,
        secondFlag: Boolean,
        onClick: () -> Unit,
        callback: () -> Unit,
        changed: Int,
    ) {
        kind = 0
        primary = channel
        this.firstFlag = firstFlag
        this.secondFlag = secondFlag
        secondary = onClick
        this.callback = callback
        this.changed = changed
    }

    constructor(
        title: String,
        subtitle: String,
        firstFlag: Boolean,
        secondFlag: Boolean,
        onCheckedChange: (Boolean) -> Unit,
        changed: Int,
    ) {
        kind = 1
        primary = title
        secondary = subtitle
        this.firstFlag = firstFlag
        this.secondFlag = secondFlag
        this.callback = onCheckedChange
        this.changed = changed
    }

    @Suppress("UNCHECKED_CAST")
    override fun invoke(composer: Composer, changedFlags: Int) {
        // Any kind other than 0 takes the switch branch, which relies on the title constructor
        // having set the String and callback types.
        when (kind) {
            0 -> {
                val channel = primary as Channel
                val onClick = secondary as () -> Unit
                // The lowest bit is set on the captured flags before updateChangedFlags adjusts
                // them for the replayed call.
                val flags = updateChangedFlags(changed or 1)
                ChannelItem(channel, firstFlag, secondFlag, onClick, callback as () -> Unit, composer, flags)
            }
            else -> {
                val title = primary as String
                val subtitle = secondary as String
                val onCheckedChange = callback as (Boolean) -> Unit
                val flags = updateChangedFlags(changed or 1)
                SwitchSettingItem(title, subtitle, firstFlag, secondFlag, onCheckedChange, composer, flags)
            }
        }
    }
}
