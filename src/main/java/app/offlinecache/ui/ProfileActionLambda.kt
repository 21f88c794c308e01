/*
 * Runs one profile action on the captured ProfileViewModel. Indexes 0, 1, 4 and every unmatched
 * index launch the OtherSessionsTerminator, DeleteAccountTask, ExportDataSuspend or
 * FetchUserSuspend block in viewModelScope, so they return before the work finishes and are
 * cancelled with the view model. Indexes 2 and 3 both call refresh(), and 5 calls signOut(),
 * directly on the calling thread.
 */
package app.offlinecache.ui

import androidx.lifecycle.viewModelScope
import app.viewmodel.DeleteAccountTask
import app.chat.ExportDataSuspend
import app.chat.FetchUserSuspend
import app.chat.OtherSessionsTerminator
import app.chat.ProfileViewModel
import kotlinx.coroutines.launch

/**
 * Holds only the index and the view model, so one instance can be invoked repeatedly, with each
 * call to a launching branch starting a new coroutine.
 */
class ProfileActionLambda(
    val caseIndex: Int,
    val profileViewModel: ProfileViewModel,
) : () -> Unit {
    override fun invoke() {
        when (caseIndex) {
            0 -> {
                profileViewModel.viewModelScope.launch(block = OtherSessionsTerminator(profileViewModel, null))
                return
            }
            1 -> {
                profileViewModel.viewModelScope.launch(block = DeleteAccountTask(profileViewModel, null))
                return
            }
            2 -> {
                profileViewModel.refresh()
                return
            }
            3 -> {
                profileViewModel.refresh()
                return
            }
            4 -> {
                profileViewModel.viewModelScope.launch(block = ExportDataSuspend(profileViewModel, null))
                return
            }
            5 -> {
                profileViewModel.signOut()
                return
            }
            else -> {
                profileViewModel.viewModelScope.launch(block = FetchUserSuspend(profileViewModel, null))
                return
            }
        }
    }
}
