/*
 * Stores the arguments for one of three composable calls (a rename dialog, a channel banner or a
 * readers sheet) so the call can be replayed later as a two-argument function. Each public
 * constructor fixes caseIndex and places its arguments into the shared fields. invoke switches on
 * caseIndex, casts the fields back to their types and forwards them with the Composer taken from
 * its first argument; the second argument is ignored.
 */
package app.offlinecache.ui

import app.actions.RenameCallback
import app.chat.ModerationOwner
import app.chat.ui3.ChannelClickAction
import app.chat.ui2.ChatScreens
import app.dialogs.RenameDialogs
import app.readers.ReadersSheets
import app.main.AppUtils
import app.state.Composer
import com.midedor.shared.domain.model.Channel

/**
 * Field roles differ per case, so value, callback and data must be read by the same case that
 * filled them; any mismatch fails as a ClassCastException inside invoke.
 */
class DialogLambda private constructor(
    @JvmField val caseIndex: Int,
    @JvmField val value: Any?,
    @JvmField val flag: Boolean,
    @JvmField val callback: Function0<*>,
    @JvmField val data: Any?,
    @JvmField val changedFlags: Int
) : Function2<Any?, Any?, Any?> {

    constructor(value: Channel, flag: Boolean, callback: ChannelClickAction, data: Function0<*>, changedFlags: Int) :
        this(1, value, flag, callback, data, changedFlags)

    /**
     * Unlike the other constructors, this one takes data before callback: data stores onConfirm
     * and callback stores onDismiss.
     */
    constructor(value: String, flag: Boolean, data: RenameCallback, callback: Function0<*>, changedFlags: Int) :
        this(0, value, flag, callback, data, changedFlags)

    constructor(data: List<*>, flag: Boolean, value: String, callback: ModerationOwner, changedFlags: Int) :
        this(2, value, flag, callback, data, changedFlags)

    override fun invoke(p1: Any?, p2: Any?): Any? {
        when (caseIndex) {
            0 -> {
                val composer = p1 as Composer
                val currentName = value as String
                val onConfirm = data as RenameCallback
                val onDismiss = callback
                // The lowest bit is set before AppUtils.updateChangedFlags, so for example
                // changedFlags = 6 is passed on as 7.
                val changed = AppUtils.updateChangedFlags(changedFlags or 1)
                RenameDialogs.renameDialog(currentName, flag, onConfirm, onDismiss, composer, changed)
                return Unit
            }
            1 -> {
                val composer = p1 as Composer
                val channel = value as Channel
                val onClick = callback
                val changed = AppUtils.updateChangedFlags(changedFlags or 1)
                val onLongClick = data as Function0<*>
                val cb = onClick as ChannelClickAction
                ChatScreens.channelBanner(channel, flag, cb, onLongClick, composer, changed)
                return Unit
            }
            else -> {
                val composer = p1 as Composer
                val readers = data as List<*>
                val onDismiss = callback
                val changed = AppUtils.updateChangedFlags(changedFlags or 1)
                val label = value as String
                val owner = onDismiss as ModerationOwner
                ReadersSheets.readersSheet(readers, flag, label, owner, composer, changed)
                return Unit
            }
        }
    }
}
