/*
 * Holds the authentication UI state in a Compose mutable state that is read through getState and
 * replaced whole through setState, so helper classes that receive this view model change it with
 * copy. Two read-only StateFlows, the "has ever logged in" flag and the last login identifier, are
 * seeded once from the auth preferences at construction. On creation it launches background
 * coroutines in viewModelScope to restore the session and collect flows, plus two more only when
 * their holders are given. applyUser turns a fetched User into logged-in, pending and permission
 * fields. Logout and refresh also run as launched coroutines and return at once.
 */
package app.chat

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import auth.CredentialsFetcher
import auth.LoginUseCase
import auth.LogoutUseCase
import auth.RefreshUseCase
import auth.UserFetcher
import app.websocket.WebSocketManager
import com.midedor.shared.domain.model.User
import com.midedor.shared.domain.model.VerificationStatus
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AuthViewModel(
    internal val loginUseCase: LoginUseCase,
    internal val registerUseCase: LogoutUseCase,
    internal val logoutUseCase: RefreshUseCase,
    internal val checkVerificationUseCase: UserFetcher,
    internal val checkPendingCredentialsUseCase: CredentialsFetcher,
    internal val authRepository: AuthRepository,
    internal val webSocketManager: WebSocketManager,
    internal val authPreferences: PrefsStore,
    stateFlowHolder: StateFlowHolder?,
    statusEventHolder: StatusEventHolder?,
    internal val sessionManager: UserSource,
) : ViewModel() {
    internal var loginJob: Job? = null
    internal var registerJob: Job? = null
    /**
     * Backing state for getState and setState; every update replaces the whole AuthUiState object.
     */
    private val _uiState = mutableStateOf(AuthUiState())

    // ── "Has ever logged in" flag ─────────────────────────────────────────────
    // Persisted in the auth preferences.
    private val _hasEverLoggedIn = MutableStateFlow(
        authPreferences.prefs.getBoolean(KEY_HAS_EVER_LOGGED_IN, false),
    )
    /**
     * Read-only view; the value is fixed at construction unless code elsewhere writes
     * _hasEverLoggedIn.
     */
    val hasEverLoggedIn = _hasEverLoggedIn.asStateFlow()

    // Last identifier used to log in, persisted in the auth preferences.
    private val _lastLoginIdentifier = MutableStateFlow(
        authPreferences.prefs.getString(KEY_LAST_LOGIN_IDENTIFIER, "") ?: "",
    )
    /**
     * A missing preference value becomes an empty string.
     */
    val lastLoginIdentifier = _lastLoginIdentifier.asStateFlow()

    /**
     * Preference keys read when the two flows above are first created.
     */
    companion object {
        private const val KEY_HAS_EVER_LOGGED_IN = "has_ever_logged_in"
        private const val KEY_LAST_LOGIN_IDENTIFIER = "last_login_identifier"
    }

    /**
     * Each task runs in its own coroutine, so they proceed concurrently; launch order does not fix
     * completion order, and all are cancelled with viewModelScope.
     */
    init {
        viewModelScope.launch { RestoreSessionCoroutine2(this@AuthViewModel).run() }
        viewModelScope.launch { FlowCollectTask(this@AuthViewModel).run() }
        if (stateFlowHolder != null) viewModelScope.launch { RootFrame(stateFlowHolder, this@AuthViewModel).run() }
        if (statusEventHolder != null) viewModelScope.launch { SessionFlowCollector(statusEventHolder, this@AuthViewModel).run() }
    }

    /**
     * A user counts as logged in only when verification is neither PENDING nor REJECTED; e.g.
     * REJECTED gives isLoggedIn false and isPending false. Once consentStatusKnown is true it
     * stays true, and it becomes true whenever setLoadingFalse is passed.
     */
    internal fun applyUser(user: User, setLoadingFalse: Boolean) {
        val isPending = user.verificationStatus == VerificationStatus.PENDING
        val isRejected = user.verificationStatus == VerificationStatus.REJECTED
        setState(
            getState().copy(
                isLoggedIn = !isPending && !isRejected,
                isPending = isPending,
                user = user,
                canDmAdmin = user.canDmAdmin,
                canDmAnna = user.canDmAnna,
                screenshotsAllowed = user.screenshotsAllowed,
                consentStatusKnown = getState().consentStatusKnown || setLoadingFalse,
                specialCategoryConsentAt = user.specialCategoryConsentAt,
            ),
        )
    }

    /**
     * Does nothing when no user is loaded or the value is unchanged, so no redundant state write
     * happens.
     */
    fun setFeedAccess(value: Boolean) {
        val user = _uiState.value.user ?: return
        if (user.feedAccess == value) return
        setState(getState().copy(user = user.copy(feedAccess = value)))
    }

    fun clearError() {
        setState(getState().copy(error = null))
    }

    fun getState(): AuthUiState = _uiState.value

    /**
     * Returns at once; the logout work runs later in viewModelScope.
     */
    fun logout(context: Context, reason: String) {
        viewModelScope.launch {
            WebSocketLogoutCoroutine2(this@AuthViewModel, context, reason).run()
        }
    }

    /**
     * Re-checks the current user; does nothing while not logged in.
     */
    fun refresh() {
        if (!getState().isLoggedIn) return
        viewModelScope.launch { LoadCurrentUser(this@AuthViewModel).run() }
    }

    /**
     * Callers build the new state from getState().copy(...), so two updates based on one old
     * snapshot can overwrite each other.
     */
    fun setState(state: AuthUiState) {
        _uiState.value = state
    }
}
