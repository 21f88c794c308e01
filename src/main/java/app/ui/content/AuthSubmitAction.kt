package app.ui.content

import androidx.lifecycle.viewModelScope
import app.chat.AccountInfo
import app.chat.AuthViewModel
import app.chat.LoginCoroutine
import app.setup.CoroutineLauncher
import app.state.MutableState

/**
 * Clears the auth error and launches the auth request built from two form states, selected by [mode].
 */
internal class AuthSubmitAction(
    private val authViewModel: AuthViewModel,
    private val firstState: MutableState<Any?>,
    private val secondState: MutableState<Any?>,
    private val mode: Int
) : Function0<Unit> {
    /**
     * Both states are read when the action runs, so the latest field contents are sent.
     */
    override fun invoke() {
        when (mode) {
            // Identifier and password
            0 -> {
                // The error is cleared before launching so that an old message is not shown while
                // the new request runs.
                authViewModel.clearError()
                CoroutineLauncher.launch(authViewModel.viewModelScope, null, null, LoginCoroutine(authViewModel, firstState.value as String, secondState.value as String, null), 3)
            }

            // Name and identifier
            else -> {
                authViewModel.clearError()
                CoroutineLauncher.launch(authViewModel.viewModelScope, null, null, AccountInfo(authViewModel, firstState.value as String, secondState.value as String, null), 3)
            }
        }
    }
}
