/*
 * Holds moderation screen state for Compose and starts a load when created. loadProfile runs
 * LoadUsersJob in viewModelScope, so pending loads are cancelled when the view model is cleared.
 */
package app.chat

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.api.ProfileApi
import kotlinx.coroutines.launch

class ProfileViewModel2(
    val profileApi: ProfileApi
) : ViewModel() {
    var uiState by mutableStateOf(ModerationUiState(emptyList(), false, false, null, null, false, null, false, emptySet()))

    init {
        loadProfile()
    }

    fun loadProfile() {
        viewModelScope.launch { LoadUsersJob(this@ProfileViewModel2) }
    }
}
