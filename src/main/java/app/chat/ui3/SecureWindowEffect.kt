/*
 * Gathers message-menu and window callbacks into one (Any) -> Any object. The Context constructor
 * always sets kind 2, and the MutableState constructor takes its kind from the caller. Kinds 0 and
 * 1 do nothing once dismissed is true and return Unit. Kind 2 sets or clears the flag by dismissed
 * and returns a NoopEffect.
 */
package app.chat.ui3

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.onLongClick
import app.ui.widgets.NoopEffect

// Kind 0 adds the "openMenu" semantics action, kind 1 opens the action menu,
// kind 2 toggles secure window flags as a disposable effect.
class SecureWindowEffect : (Any) -> Any {
    val kind: Int
    val target: Any
    val dismissed: Boolean

    constructor(context: Context, dismissed: Boolean) {
        kind = 2
        target = context
        this.dismissed = dismissed
    }

    constructor(dismissed: Boolean, showActionMenu: MutableState<Boolean>, kind: Int) {
        this.kind = kind
        this.dismissed = dismissed
        target = showActionMenu
    }

    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any): Any {
        when (kind) {
            0 -> {
                val showActionMenu = target as MutableState<Boolean>
                val receiver = p1 as SemanticsPropertyReceiver
                if (!dismissed) {
                    // The lambda opens the menu, then returns true to report the long click as
                    // handled.
                    receiver.onLongClick(label = "openMenu") {
                        showActionMenu.value = true
                        true
                    }
                }
                return Unit
            }

            1 -> {
                if (!dismissed) {
                    (target as MutableState<Boolean>).value = true
                }
                return Unit
            }

            else -> {
                val context = target as Context
                // Only a ComponentActivity context yields a window. For any other context the
                // window is null and neither flag call runs.
                val window = (context as? ComponentActivity)?.window
                // 8192 is WindowManager.LayoutParams.FLAG_SECURE
                if (!dismissed) window?.setFlags(8192, 8192)
                else window?.clearFlags(8192)
                return NoopEffect()
            }
        }
    }
}
