/*
 * Holds a profile screen's Compose state and starts loading as soon as the view model is
 * constructed, because init calls refresh. refresh and signOut each launch a task in
 * viewModelScope and return immediately. The tasks receive the whole view model and reach its use
 * cases and state through it, and they are cancelled when it is cleared.
 */
package app.chat

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.launch

class DefAppContext(
    val getProfileUseCase: GetProfileUseCase,
    val updateProfileUseCase: UpdateProfileUseCase,
    val getSessionsUseCase: GetSessionsUseCase,
    val deleteSessionUseCase: DeleteSessionUseCase,
    val profileRepository: UserSource,
    val authRepository: AuthRepository
) : ViewModel() {

    var state: ProfileState by mutableStateOf(
        ProfileState(null, false, null, false, false, emptyList(), false, false, null, false, false, false)
    )

    init {
        refresh()
    }

    fun refresh() {
        viewModelScope.launch(block = LoadProfileTask(this))
    }

    fun signOut() {
        viewModelScope.launch(block = SignOutTask(this))
    }

    companion object {
        /**
         * A mutable static field shared by every instance, since JvmField exposes it without
         * accessors.
         */
        @JvmField
        var EMPTY_SESSIONS: List<UserSessionDto> = emptyList()
    }
}
