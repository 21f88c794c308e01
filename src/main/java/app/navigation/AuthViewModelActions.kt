/*
 * Each instance is a no-argument callback bound to one AuthViewModel and one kind. It mutates the
 * view model's state or its two job fields, and most of the work runs as coroutines in
 * viewModelScope.
 */
package app.navigation

import android.util.Log
import androidx.lifecycle.viewModelScope
import app.chat.AuthViewModel
import kotlinx.coroutines.launch

/**
 * Actions on [AuthViewModel] selected by [kind]: clearing the error (0), granting consent (1),
 * restarting the login and session jobs (2), cancelling them (3) and fetching the profile (any other kind).
 */
class AuthViewModelActions(private val authViewModel: AuthViewModel, private val kind: Int) : () -> Unit {
    override fun invoke() {
        when (kind) {
            // copy keeps every other state field and clears only the error.
            0 -> { val p = authViewModel; p.setState(p.getState().copy(error = null)); Unit }
            1 -> { val p = authViewModel
                val repository = p.profileRepository
                // With no profile repository the consent action only logs and launches nothing.
                if (repository == null) {
                    Log.e("AuthVM", "[CONSENT] profileRepository is NULL — consent will not be granted!")
                } else {
                    p.viewModelScope.launch { p.grantConsent(repository) }
                }
                Unit
            }
            2 -> { val p = authViewModel
                // Both jobs are cancelled and cleared before new ones start, so repeated
                // invocations leave at most one job of each kind.
                p.loginJob?.cancel(); p.loginJob = null
                p.registerJob?.cancel(); p.registerJob = null
                p.loginJob = p.viewModelScope.launch { p.loadProfile() }
                p.registerJob?.cancel(); p.registerJob = null
                // Sessions load only if a user id is known at invoke time. Otherwise registerJob
                // stays null.
                val id = p.getState().user?.id
                if (id != null) {
                    p.registerJob = p.viewModelScope.launch { p.loadSessionsForUser(id) }
                }
                Unit
            }
            3 -> { val p = authViewModel
                // Kind 3 cancels both jobs and starts nothing.
                p.loginJob?.cancel(); p.loginJob = null
                p.registerJob?.cancel(); p.registerJob = null; Unit
            }
            else -> { val p = authViewModel; p.viewModelScope.launch { p.fetchProfile() }; Unit }
        }
    }
}
