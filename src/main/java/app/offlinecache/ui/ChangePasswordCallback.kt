/*
 * Adapts a two-argument callback onto shared state, with the behaviour chosen by the constructor
 * used. The first constructor sets mode 0: the two strings go into a PasswordChangeTask on the
 * ProfileViewModel's viewModelScope, and state is set to false. The second constructor sets mode
 * 1: the string goes into state and the Int goes into dependency.
 */
package app.offlinecache.ui

import W.e0_2
import androidx.lifecycle.viewModelScope
import app.chat.PasswordChangeTask
import app.chat.ProfileViewModel
import kotlin.jvm.functions.Function2
import kotlinx.coroutines.launch

/**
 * Mode 0 starts a password change and closes the dialog,
 * mode 1 stores the message text and the cursor position.
 */
class ChangePasswordCallback : Function2<Any?, Any?, Any?> {
    @JvmField
    val mode: Int

    @JvmField
    val dependency: Any

    @JvmField
    val state: e0_2<Any?>

    constructor(dependency: ProfileViewModel, state: e0_2<Any?>) {
        mode = 0
        this.dependency = dependency
        this.state = state
    }

    constructor(state: e0_2<Any?>, dependency: e0_2<Any?>) {
        mode = 1
        this.state = state
        this.dependency = dependency
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        val mode = this.mode
        // The String cast happens before the mode switch, so both modes need a String first
        // argument. Any other value throws ClassCastException.
        val text = p1 as String
        when (mode) {
            0 -> {
                val newPwd = p2 as String
                val profileViewModel = dependency as ProfileViewModel
                val showDialog = state
                // launch returns without waiting for the task, so the flag below is set to false
                // before the password change finishes or fails.
                profileViewModel.viewModelScope.launch(
                    block = PasswordChangeTask(profileViewModel, text, newPwd, null),
                )
                showDialog.value = false
                return Unit
            }

            else -> {
                // In mode 1 the second argument must be an Int. Both holders are written in the
                // same invoke call, text first.
                val cursorPosition = p2 as Int
                val messageText = state
                val cursorState = dependency as e0_2<Any?>
                messageText.value = text
                cursorState.value = cursorPosition
                return Unit
            }
        }
    }
}
