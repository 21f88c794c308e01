/*
 * Holds admin-screen state in four Compose mutable states and starts coroutine jobs in
 * viewModelScope that read and replace them. Jobs such as UnbanUserJob and VerifyUserJob read
 * detailState through getDetailState and write back a modified copy, so each state value is
 * replaced whole rather than changed in place.
 */
package app.chat

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.api.RemoteApi
import kotlinx.coroutines.launch

class AdminUsersViewModel(
    val adminApi: RemoteApi,
) : ViewModel() {

    @JvmField
    val updateState = mutableStateOf(
        AdminDashboardUiState(null, false, null)
    )

    @JvmField
    val searchState = mutableStateOf(
        AdminUsersUiState(emptyList(), 0, false, null, "")
    )

    @JvmField
    val detailState = mutableStateOf(
        AdminUserDetailUiState(null, false, false, null, null)
    )

    @JvmField
    val banState = mutableStateOf(
        AdminPostsUiState(emptyList(), false, null, null)
    )

    fun getBanState(): AdminPostsUiState = banState.value

    fun getDetailState(): AdminUserDetailUiState = detailState.value

    // Stores the query and starts a new search with it
    fun updateSearch(search: String) {
        // The query is written before the launch, so the state holds the new text while the search
        // runs; earlier searches are not cancelled and keep running.
        searchState.value = searchState.value.copy(searchQuery = search)
        viewModelScope.launch { SearchUsersJob(this@AdminUsersViewModel, search)() }
    }

    fun launchUserTask(userId: String, onResult: (Any?) -> Unit) {
        // onResult is handed to UserTaskJob unchanged; this method neither calls it nor reads the
        // result itself.
        viewModelScope.launch { UserTaskJob(this@AdminUsersViewModel, onResult, userId)() }
    }
}
