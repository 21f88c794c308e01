package app.report

import app.chat.ModerationUiState
import app.chat.ProfileViewModel
import app.setup.DelayHelper
import kotlinx.coroutines.CoroutineScope

// Clears the "submitted" flag shortly after a complaint was sent, then notifies the caller.
class ResetStatusAction(
    private val uiState: ModerationUiState,
    private val viewModel: ProfileViewModel,
    private val onComplete: () -> Unit,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Only a sent complaint is reset. The flag is cleared on the view model's current state, so
     * other fields changed during the 800 ms wait are kept.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        if (this.uiState.isSubmitted) {
            DelayHelper.delay(800L)
            this.viewModel.setUiState(this.viewModel.getUiState().copy(isSubmitted = false))
            onComplete.invoke()
        }
    }
}
