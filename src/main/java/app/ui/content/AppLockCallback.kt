/*
 * Produces a no-argument action that replaces the lock view model's state with an edited copy of
 * the current state, then calls onFinish. caseIndex selects the edit: 0 abandons PIN setup by
 * clearing the setup step, first PIN and setup error, and any other value unlocks and clears the
 * PIN error.
 */
package app.ui.content

import app.chat.AppLockViewModel
import app.chat.LockMode

internal class AppLockCallback(
    private val appLockViewModel: AppLockViewModel,
    private val onFinish: () -> Unit,
    private val caseIndex: Int,
) : () -> Unit {
    override fun invoke() {
        when (caseIndex) {
            0 -> {
                // copy keeps every field not named here, and onFinish runs only after the new
                // state has been handed to updateState.
                appLockViewModel.updateState(
                    appLockViewModel.state.copy(
                        setupStep = LockMode.NONE,
                        setupFirstPin = "",
                        setupError = null,
                    )
                )
                onFinish()
            }
            1 -> {
                appLockViewModel.updateState(
                    appLockViewModel.state.copy(
                        isLocked = false,
                        pinError = null,
                    )
                )
                onFinish()
            }
            else -> {
                appLockViewModel.updateState(
                    appLockViewModel.state.copy(
                        isLocked = false,
                        pinError = null,
                    )
                )
                onFinish()
            }
        }
    }
}
