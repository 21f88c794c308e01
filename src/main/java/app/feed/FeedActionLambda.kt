/*
 * Acts as a no-argument callback whose action is fixed by kind: 0 toggles the menu, 1 closes it, 2
 * starts a refresh, and any other value runs an empty search.
 */
package app.feed

import app.chat.FeedRevalidateJob
import app.chat.FeedViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

/** Feed callbacks; [kind] selects which action runs on the view model. */
internal class FeedActionLambda : () -> Unit {
    private val kind: Int
    private val viewModel: FeedViewModel

    constructor(viewModel: FeedViewModel, kind: Int) {
        this.kind = kind
        this.viewModel = viewModel
    }

    override fun invoke() {
        when (kind) {
            0 -> viewModel.updateUiState(viewModel.getUiState().copy(isMenuExpanded = !viewModel.getUiState().isMenuExpanded))
            1 -> viewModel.updateUiState(viewModel.getUiState().copy(isMenuExpanded = false))
            2 -> {
                // The refreshing flag is set first, before the revalidation job starts in the view
                // model's scope.
                viewModel.updateUiState(viewModel.getUiState().copy(isRefreshing = true))
                viewModel.viewModelScope.launch { FeedRevalidateJob(viewModel) }
            }
            else -> viewModel.search("")
        }
    }
}
